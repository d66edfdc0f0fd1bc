package acme;

import com.zenrano.xcommon.thread.CThreadState;

import java.util.Vector;

/**
 * "[all categories]": the run of every category of a session by this agent's instances, one
 * CategorySession2 per instance; terminated (state 4) once all of them are (LocalThreadsWatcher).
 */
public class CategoryDef implements CategoryHandle {

    private final CategorySession session;
    private final CThreadState threadState = new CThreadState("[all categories]", (short) 1);
    private final Vector instanceSessions = new Vector();
    private long sessionId;

    public CategoryDef(CategorySession session) {
        this.session = session;
    }

    public CategorySession getParentCategory() { return session; }
    public CategorySession getSession() { return session; }
    public CategorySession getSessionData() { return session; }
    public CategorySession getSessionDescriptor() { return session; }
    public Vector getChildren() { return session.getCategories(); }
    public void setSessionId(long sessionId) { this.sessionId = sessionId; }
    public CThreadState getThreadState() { return threadState; }
    public Vector getInstanceSessions() { return instanceSessions; }
}
