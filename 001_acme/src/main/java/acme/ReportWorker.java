package acme;

/**
 * Runs a campaign session thread's session body (InstanceSessionThread) in its own thread.
 */
public class ReportWorker extends Thread {

    private final CampaignSessionThread owner;

    public ReportWorker(CampaignSessionThread owner) {
        super("instance session");
        this.owner = owner;
    }

    @Override
    public void run() {
        new InstanceSessionThread(owner);
    }
}
