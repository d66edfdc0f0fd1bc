package acme;

/**
 * Holds the session a SessionStopListener watches.
 */
public interface SessionHolder {
    ActiveSession getSession();
}
