package acme;

/**
 * A running session that can be stopped.
 */
public interface ActiveSession {
    String getId();

    void stop();
}
