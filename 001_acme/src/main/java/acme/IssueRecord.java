/*
 * A plain mutable holder that the tracker engines fill from their JSON; JiraRest64Requirements,
 * for one, stores each record under its id. Its fields are public and unchecked, so any engine can
 * adjust them after building the record.
 */
package acme;

/**
 * One issue read from a third-party tracker: key and id, texts, and each of status, severity and
 * priority as a weight (10-50) with the tracker's own name.
 */
public class IssueRecord
{
	public String key;
	/**
	 * The key that queryIssuesByProject stores the record under.
	 */
	public int id;
	public String name;
	public String description;
	public String reporter;
	public String assignee;
	public short status;
	public String statusName;
	public short severity;
	public String severityName;
	public short priority;
	public String priorityName;
	public String extra;
	public String projectKey;
	public String issueType;
	/**
	 * Set only by the longer constructor; the shorter one leaves issueType and iconUrl null.
	 */
	public String iconUrl;

	public IssueRecord(String key, int id, String name, String description, String reporter, String assignee, short status, String statusName,
			short severity, String severityName, short priority, String priorityName, String extra, String projectKey)
	{
		this.key = key;
		this.id = id;
		this.name = name;
		this.description = description;
		this.reporter = reporter;
		this.assignee = assignee;
		this.status = status;
		this.statusName = statusName;
		this.severity = severity;
		this.severityName = severityName;
		this.priority = priority;
		this.priorityName = priorityName;
		this.extra = extra;
		this.projectKey = projectKey;
	}

	public IssueRecord(String key, int id, String name, String description, String reporter, String assignee, short status, String statusName,
			short severity, String severityName, short priority, String priorityName, String extra, String projectKey, String issueType, String iconUrl)
	{
		// Delegates, so both constructors set the fourteen shared fields in the same way.
		this(key, id, name, description, reporter, assignee, status, statusName, severity, severityName, priority, priorityName, extra, projectKey);
		this.issueType = issueType;
		this.iconUrl = iconUrl;
	}
}
