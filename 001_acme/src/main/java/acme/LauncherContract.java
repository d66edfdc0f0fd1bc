package acme;

/**
 * Marks the agent's start and session classes; it adds no member of its own.
 */
public interface LauncherContract {
}
