/*
 * Starts a campaign session on this agent: it loads the session, wraps it in one CategoryDef,
 * looks up this agent's instances of the session and creates one CategorySession2 per instance.
 * All the instances share a single AgentSessionData and its SessionStatistics. The thread state is
 * set before any instance starts, and a RefreshTimer on the category is started last.
 * resumeSession takes the same path, and getCategory returns null until startSession has run.
 */
package acme;

import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.InstanceInfo;

import java.util.Vector;

/**
 * Starts a CategorySession on this agent: one CategorySession2 (all categories in one thread) per
 * agent instance of the session.
 */
public class SessionRunner {

    private final CategoryInfo categoryInfo;
    private final CategorySession session;
    private CategoryDef category;

    public SessionRunner(CategoryInfo categoryInfo, CategorySession session) {
        this.categoryInfo = categoryInfo;
        this.session = session;
    }

    public void startSession() {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[cat sess      ]  ", "starting session " + session.getId() + " ([all categories])...");
        session.load(categoryInfo);
        category = new CategoryDef(session);
        AgentInfo agentInfo = new AgentInfo(Integer.parseInt(AppContext.agentId), AppContext.textBq);
        SessionStatistics statistics = new SessionStatistics(new AgentDescriptor(0, "[all categories]", ""), null, session.getEngine(), session.getId(),
                session.getName(), false, false, categoryInfo.isFirstAgent(), new Vector(), categoryInfo.autoStart);
        AgentSessionData agentSessionData = new AgentSessionData(agentInfo, statistics, session.getId(), false);
        // The instances come back as JSON, and ids and indexes are read as two parallel lists, so
        // the i-th index pairs with the i-th id. With no instances the loop adds nothing and no
        // instance is started, though the refresh timer is still started.
        String instances = SqlQueryEngine.getSessionInstances("" + session.getId(), AppContext.agentId);
        Vector<String> ids = CConversionUtils.jsonListToStringVector(instances, "instance", "id");
        Vector<String> indexes = CConversionUtils.jsonListToStringVector(instances, "instance", "index");
        for (int i = 0; i < ids.size(); i++) {
            SessionDataInstance instance = new SessionDataInstance(new InstanceInfo(Integer.parseInt(ids.get(i)), Integer.parseInt(indexes.get(i)), (short) 0), agentSessionData, 1, false);
            category.getInstanceSessions().add(new CategorySession2(category, instance, true));
        }
        // The state is changed while holding the thread-state object's lock, and before any
        // instance is started.
        synchronized (category.getThreadState()) {
            category.getThreadState().setState((short) 2);
        }
        for (int i = 0; i < category.getInstanceSessions().size(); i++) {
            ((CategorySession2) category.getInstanceSessions().get(i)).start(true);
        }
        new RefreshTimer(category).startTimer();
    }

    /** a paused session taken up again by this agent: its instances run what is left */
    public void resumeSession() {
        startSession();
    }

    public CategoryDef getCategory() {
        return category;
    }
}
