package acme;

/**
 * What an agent instance of a session runs under.
 */
public interface InstanceHandle {
}
