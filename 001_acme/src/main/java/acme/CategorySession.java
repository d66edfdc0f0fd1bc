package acme;

import java.util.Vector;

/**
 * A campaign session run with all its categories in one thread: its categories and their launcher
 * configurations, and the tests read from the server when it starts.
 */
public class CategorySession {

    private final Vector categories;
    private final Vector categoryConfigs;
    private final CampaignSessionData engine;
    private final int sessionId;
    private final String sessionName;
    private final boolean scheduled;
    private CategoryInfo categoryInfo;
    private ExecutionData testData;

    public CategorySession(Vector categories, Vector categoryConfigs, CampaignSessionData engine, int sessionId, String sessionName,
                           boolean verbose, boolean firstAgent, Vector extras, boolean autoStart) {
        this.categories = categories;
        this.categoryConfigs = categoryConfigs;
        this.engine = engine;
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.scheduled = firstAgent;
    }

    /** reads the tests of every category from the server */
    void load(CategoryInfo categoryInfo) {
        this.categoryInfo = categoryInfo;
        Vector configurations = new Vector();
        for (int i = 0; i < categoryConfigs.size(); i++) configurations.add(((CategoryOptions) categoryConfigs.get(i)).getConfigXml());
        testData = new ExecutionData(sessionId, getCategoryIds(), configurations, scheduled);
    }

    public int getId() { return sessionId; }
    public String getName() { return sessionName; }
    public CategorySession getCampaign() { return this; }
    public CategoryInfo getCategoryInfo() { return categoryInfo; }
    public CategoryInfo getSessionDetails() { return categoryInfo; }
    public ExecutionData getTestData() { return testData; }
    public CampaignSessionData getEngine() { return engine; }
    public Vector getCategories() { return categories; }

    public Vector getCategoryIds() {
        Vector ids = new Vector();
        for (int i = 0; i < categories.size(); i++) ids.add(((AgentDescriptor) categories.get(i)).getId());
        return ids;
    }

    /** the launcher jar of each category, by position */
    public Vector getCategoryNames() {
        Vector names = new Vector();
        for (int i = 0; i < categories.size(); i++) names.add(((AgentDescriptor) categories.get(i)).getJarName());
        return names;
    }
}
