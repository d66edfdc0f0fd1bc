/*
 * Declares the set of handlers a trigger implementation must provide: initialize and terminate,
 * plus callbacks for requirements, specifications, tests, testcases and bugs. Each handler answers
 * with a CTriggerStatus whose result code the caller reads. The base class holds nothing but the
 * trace header.
 */
package com.zenrano.xtrigger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A trigger: the server calls these handlers on the events of its trees, requirements,
 * specifications, tests, testcases and bugs. An implementation (see the template) is loaded from
 * the jar the settings name and built with the CDatabaseConnectionProperties of the server.
 */
public abstract class CTrigger
{
	/**
	 * This is available to subclasses and set only by the constructor.
	 */
	protected final String traceHeader;

	public CTrigger(String traceHeader)
	{
		this.traceHeader = traceHeader;
	}

	/**
	 * Set-up and tear-down report their outcome through the same status type as the event
	 * handlers.
	 */
	public abstract CTriggerStatus initialize();
	public abstract CTriggerStatus terminate();

	public abstract CTriggerStatus onRequirementsTreeRefreshed();
	public abstract CTriggerStatus onRequirementCreated(int id, String name, String description, short type, short priority, int parent);
	/**
	 * Updated handlers receive only the changed fields, each as a CPropertyChange with field name,
	 * old value and new value, not the whole item.
	 */
	public abstract CTriggerStatus onRequirementUpdated(int id, Vector<CPropertyChange> vecChanges);
	/**
	 * Deleted and Moved handlers receive a whole batch of ids in one call, and Moved gives a
	 * single parent for all of them.
	 */
	public abstract CTriggerStatus onRequirementsDeleted(Vector<Integer> vecIds);
	public abstract CTriggerStatus onRequirementsMoved(Vector<Integer> vecIds, int parent);

	public abstract CTriggerStatus onSpecificationsTreeRefreshed();
	public abstract CTriggerStatus onSpecificationCreated(int id, String name, String description, boolean requirement, short priority, short type);
	public abstract CTriggerStatus onSpecificationUpdated(int id, Vector<CPropertyChange> vecChanges);
	public abstract CTriggerStatus onSpecificationsDeleted(Vector<Integer> vecIds);
	public abstract CTriggerStatus onSpecificationsMoved(Vector<Integer> vecIds, int parent);

	public abstract CTriggerStatus onTestsTreeRefreshed();
	public abstract CTriggerStatus onTestCreated(int id, String name, short type, short status, short priority);
	public abstract CTriggerStatus onTestUpdated(int id, Vector<CPropertyChange> vecChanges);
	public abstract CTriggerStatus onTestsDeleted(Vector<Integer> vecIds);
	public abstract CTriggerStatus onTestsMoved(Vector<Integer> vecIds, int parent);

	/**
	 * Testcases have no TreeRefreshed or Moved handler, unlike the other groups, and their
	 * parameters arrive as one string.
	 */
	public abstract CTriggerStatus onTestcaseCreated(int id, String name, String description, boolean automated, boolean enabled, String parameters);
	public abstract CTriggerStatus onTestcaseUpdated(int id, Vector<CPropertyChange> vecChanges);
	public abstract CTriggerStatus onTestcasesDeleted(Vector<Integer> vecIds);
	public abstract CTriggerStatus onTestcaseExecuted(int id, short execPriority);

	public abstract CTriggerStatus onBugsTreeRefreshed();
	/**
	 * No bug id is passed on creation. Custom field values are split into an integer table and a
	 * string table, both keyed by integer.
	 */
	public abstract CTriggerStatus onBugCreated(int productId, String summary, String description, String reproSteps, short severity,
			int productVersion, int productBuild, short priority, short state, short resolution, int responsibleId,
			Vector<Integer> aAttachmentIds, Vector<Integer> aLinkedIds, Hashtable<Integer, Integer> hashCustomFieldIntValue,
			Hashtable<Integer, String> hashCustomFieldStringValue, Hashtable<Integer, String> hashNoteIdNote,
			Hashtable<Integer, String> hashLinkIdLink, Hashtable<Integer, String> hashSupervisorIdSupervisor);
	public abstract CTriggerStatus onBugUpdated(int id, Vector<CPropertyChange> vecChanges);
	public abstract CTriggerStatus onBugsDeleted(Vector<Integer> vecIds);
	public abstract CTriggerStatus onBugsMoved(Vector<Integer> vecIds, int parent);
}
