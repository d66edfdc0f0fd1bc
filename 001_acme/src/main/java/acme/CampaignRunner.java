package acme;

/**
 * Runs a category session thread's session body (InstanceSessionRunner) in its own thread.
 */
public class CampaignRunner extends Thread {

    private final CategorySessionThread owner;

    public CampaignRunner(CategorySessionThread owner) {
        super("category session");
        this.owner = owner;
    }

    @Override
    public void run() {
        new InstanceSessionRunner(owner);
    }
}
