package acme;

/**
 * A campaign session the agent runs: start() starts, resumes or restarts it from its stored state.
 */
public interface SessionRunnable {
    int getSessionId();

    void start();
}
