package acme;

/**
 * A category run whose agent threads, their session data and its state are watched for the end of
 * the run.
 */
public interface AgentSession {
    CategoryWorker getRegistry();
}
