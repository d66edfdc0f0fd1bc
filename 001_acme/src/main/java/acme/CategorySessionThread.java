/*
 * Holds one agent instance's snapshot of a campaign session so that a category run can be driven
 * from it. The constructor copies values once from the context's parent category session data,
 * campaign and agent into final fields, and pairs category ids with category names. Calling start
 * does not run this object's own thread body; it creates a CampaignRunner around this object and
 * starts that instead. Attachment requests are passed through to SqlQueryEngine.
 */
package acme;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.IInstanceSessionThread;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class CategorySessionThread extends CThread implements LauncherContract, IConstantsResults, IConstantsThread, IInstanceSessionThread {

    final CategorySession2 context;
    final SessionDataInstance sessionInfo;
    final CategoryInfo categoryInfo;
    final boolean monitored;
    final int nbAttempts, nbRetries, campaignId,nbCategories, agentId, sessionTypeId, sessionMode;
    final String campaignName;
    private final Vector categoryNames;
    final Vector<Integer> categoryIds;
    /**
     * Filled in the constructor by pairing categoryIds with categoryNames index by index.
     */
    final Hashtable<Integer, String> idToNameMap;
    final Hashtable<Integer, com.zenrano.xagent.launcher.CLauncher> cache;
    final short sessionStatus;
    HashMap categoryMap, testcaseMap;
    Vector categories, rows, items, filters, entries;
    private final String threadLabel;

    /**
     * Reported by isFinalizationCompleted; false from construction, and nothing in this class sets
     * it to true.
     */
    boolean finalized = false;

    boolean running = false;


    public CategorySessionThread(CategorySession2 context) {

        this.context = context;
        // Label used only in trace output; built from the parent category name and the agent's
        // instance count.
        threadLabel = "[all categories] -> "+ context.getCategory().getParentCategory().getName() + " -> " + context.getAgent().getInstanceCount();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", ">>> Instanciating a new thread for " + threadLabel);

        this.categoryInfo = context.getCategory().getSessionData().getCategoryInfo();
        this.monitored = context.getCategory().getSessionData().getCategoryInfo().isDebugMode();
        this.running = context.getCategory().getSessionData().getCategoryInfo().isVerbose();
        this.nbAttempts = context.getCategory().getSessionData().getCategoryInfo().getParentFailedOption();
        this.nbRetries = context.getCategory().getSessionData().getCategoryInfo().getParentUnknownOption();
        this.campaignId = context.getCategory().getSessionData().getCampaign().getId();
        this.campaignName =  context.getCategory().getSessionData().getCampaign().getName();
        this.categoryNames = context.getCategory().getSessionData().getCampaign().getCategoryNames();
        this.categoryIds = context.getCategory().getSessionData().getCampaign().getCategoryIds();
        // Counts the context category's direct children, not the campaign's category ids.
        this.nbCategories = context.getCategory().getChildren().size();

        this.sessionInfo = context.getAgent();
        this.agentId = sessionInfo.getExecutionSession().getAgentId();
        this.sessionTypeId = sessionInfo.getValue();
        this.sessionMode = sessionInfo.getInstanceCount();
        this.sessionStatus = sessionInfo.getStatus();

        idToNameMap = new java.util.Hashtable();
        cache = new java.util.Hashtable();

        // Assumes categoryNames has at least as many entries as categoryIds; a shorter names
        // vector throws ArrayIndexOutOfBoundsException, and a repeated id keeps the last name
        // paired with it.
        for (int idx = 0; idx < categoryIds.size(); idx++) {
            idToNameMap.put((Integer) categoryIds.get(idx), (String) categoryNames.get(idx));
        }
    }

    @Override
    public byte[] getTestcaseAttachmentContent(int testcaseId) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "- - - - -  GET TESTCASE ATTACHMENT CONTENT " + testcaseId);

        // The id is turned into a string because downloadAttachment takes a string key.
        return SqlQueryEngine.downloadAttachment(testcaseId + "");
    }


    @Override
    public void stop() {
        return;
    }

    @Override
    public void start() {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "starting test campaign thread...");
        // Each call builds and starts a new CampaignRunner, so calling start twice launches two
        // runners over the same object.
        new CampaignRunner(this).start();
    }



    @Override
    public boolean isFinalizationCompleted() {
        return finalized;
    }

}
