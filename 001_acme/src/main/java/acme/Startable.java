package acme;

/**
 * A session timer that can be started.
 */
public interface Startable {
    void start();
}
