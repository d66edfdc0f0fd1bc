package acme;

/**
 * A category run an agent instance runs under.
 */
public interface CategoryHandle extends InstanceHandle {
}
