/*
 * Implements a trigger whose event handlers write one trace line to standard output and return a
 * fresh CTriggerStatus. Each trace line is the constant TRACE_HEADER followed by the handler's own
 * name, so "initialize()" prints as "{template    }  initialize()". The handlers share no mutable
 * state; the only shared value is that header, which is also handed to the CTrigger constructor.
 * Handlers cover requirements, specifications, tests, testcases and bugs, plus initialize and
 * terminate. None of them reads its arguments or the database connection properties.
 */
package com.zenrano.xtrigger.template;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xtrigger.CDatabaseConnectionProperties;
import com.zenrano.xtrigger.CPropertyChange;
import com.zenrano.xtrigger.CTrigger;
import com.zenrano.xtrigger.CTriggerStatus;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends CTrigger for its handler set and implements IConstantsResults, though no constant from
 * that interface is referenced in this class.
 */
public class CTriggerImpl extends CTrigger implements IConstantsResults
{
	/**
	 * A 16-character prefix: a brace, "template", four spaces, a closing brace and two spaces.
	 * Every trace line from this class starts with it, which keeps its output apart from other
	 * triggers' output.
	 */
	final static String TRACE_HEADER = "{template    }  ";
	
	/**
	 * The connection properties are accepted but not stored, so no handler here can reach the
	 * database through them.
	 */
	public CTriggerImpl(CDatabaseConnectionProperties cdbConnectionProperties)
	{
		// Passes the same header to the base class that the handlers print, so the base class and
		// this class label output alike.
		super(TRACE_HEADER);
	}
	
	/**
	 * Builds a new CTriggerStatus on each call, so callers never share one status instance between
	 * events.
	 */
	public CTriggerStatus initialize()
	{
		System.out.println(TRACE_HEADER + "initialize()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onRequirementsTreeRefreshed()
	{
		System.out.println(TRACE_HEADER + "onRequirementsTreeRefreshed()");
		return new CTriggerStatus();
	}

	/**
	 * The trace shows only the handler name. The id, name, type, priority and parent values never
	 * appear in the output.
	 */
	public CTriggerStatus onRequirementCreated(int id, String name, String description, short type, short priority, int parent)
	{
		System.out.println(TRACE_HEADER + "onRequirementCreated()");
		return new CTriggerStatus();
	}

	/**
	 * The changes vector is never dereferenced, so a null or empty vector raises no exception
	 * here.
	 */
	public CTriggerStatus onRequirementUpdated(int id, Vector<CPropertyChange> vecChanges)
	{
		System.out.println(TRACE_HEADER + "onRequirementUpdated()");
		return new CTriggerStatus();
	}

	/**
	 * The ids vector is not iterated, so deleting zero, one or many requirements produces the same
	 * single trace line.
	 */
	public CTriggerStatus onRequirementsDeleted(Vector<Integer> vecIds)
	{
		System.out.println(TRACE_HEADER + "onRequirementsDeleted()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onRequirementsMoved(Vector<Integer> vecIds, int parent)
	{
		System.out.println(TRACE_HEADER + "onRequirementsMoved()");
		return new CTriggerStatus();
	}
	
	public CTriggerStatus onSpecificationsTreeRefreshed()
	{
		System.out.println(TRACE_HEADER + "onSpecificationsTreeRefreshed()");
		return new CTriggerStatus();
	}

	/**
	 * The boolean requirement flag and the other arguments do not affect the returned status.
	 */
	public CTriggerStatus onSpecificationCreated(int id,
			String name,
			String description,
			boolean requirement,
			short priority,
			short type)
	{
		System.out.println(TRACE_HEADER + "onSpecificationCreated()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onSpecificationUpdated(int id, Vector<CPropertyChange> vecChanges)
	{
		System.out.println(TRACE_HEADER + "onSpecificationUpdated()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onSpecificationsDeleted(Vector<Integer> vecIds)
	{
		System.out.println(TRACE_HEADER + "onSpecificationsDeleted()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onSpecificationsMoved(Vector<Integer> vecIds, int parent)
	{
		System.out.println(TRACE_HEADER + "onSpecificationsMoved()");
		return new CTriggerStatus();
	}


	public CTriggerStatus onTestsTreeRefreshed()
	{
		System.out.println(TRACE_HEADER + "onTestsTreeRefreshed()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onTestCreated(int id, String name, short type, short status, short priority)
	{
		System.out.println(TRACE_HEADER + "onTestCreated()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onTestUpdated(int id, Vector<CPropertyChange> vecChanges)
	{
		System.out.println(TRACE_HEADER + "onTestUpdated()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onTestsDeleted(Vector<Integer> vecIds)
	{
		System.out.println(TRACE_HEADER + "onTestsDeleted()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onTestsMoved(Vector<Integer> vecIds, int parent)
	{
		System.out.println(TRACE_HEADER + "onTestsMoved()");
		return new CTriggerStatus();
	}

	
	/**
	 * Parameters such as automated, enabled and parameters leave the output unchanged. The trace
	 * names the event but not the testcase.
	 */
	public CTriggerStatus onTestcaseCreated(int id, String name, String description, boolean automated, boolean enabled, String parameters)
	{
		System.out.println(TRACE_HEADER + "onTestcaseCreated()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onTestcaseUpdated(int id, Vector<CPropertyChange> vecChanges)
	{
		System.out.println(TRACE_HEADER + "onTestcaseUpdated()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onTestcasesDeleted(Vector<Integer> vecIds)
	{
		System.out.println(TRACE_HEADER + "onTestcasesDeleted()");
		return new CTriggerStatus();
	}

	/**
	 * Takes a testcase id and an execution priority. The handler prints one line, whatever the
	 * priority value.
	 */
	public CTriggerStatus onTestcaseExecuted(int id, short execPriority)
	{
		System.out.println(TRACE_HEADER + "onTestcaseExecuted()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onBugsTreeRefreshed()
	{
		System.out.println(TRACE_HEADER + "onBugsTreeRefreshed()");
		return new CTriggerStatus();
	}

	/**
	 * Unlike the other create handlers, this one receives a productId rather than an id. None of
	 * its eighteen arguments is dereferenced, so null vectors or hashtables pass through without
	 * error.
	 */
	public CTriggerStatus onBugCreated(int productId,
			                           String summary,
			                           String description,
			                           String reproSteps,
			                           short severity,
			                           int productVersion,
			                           int productBuild,
			                           short priority,
			                           short state,
			                           short resolution,
			                           int responsibleId,
			                           Vector<Integer> aAttachmentIds,
			                           Vector<Integer> aLinkedIds,
			                           Hashtable<Integer, Integer> hashCustomFieldIntValue,
			                           Hashtable<Integer, String> hashCustomFieldStringValue,
			                           Hashtable<Integer, String> hashNoteIdNote,
			                           Hashtable<Integer, String> hashLinkIdLink,
			                           Hashtable<Integer, String> hashSupervisorIdSupervisor)
	{
		System.out.println(TRACE_HEADER + "onBugCreated()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onBugUpdated(int id, Vector<CPropertyChange> vecChanges)
	{
		System.out.println(TRACE_HEADER + "onBugUpdated()");
		return new CTriggerStatus();
	}

	public CTriggerStatus onBugsDeleted(Vector<Integer> vecIds)
	{
		System.out.println(TRACE_HEADER + "onBugsDeleted()");
		return new CTriggerStatus();
	}
	
	public CTriggerStatus onBugsMoved(Vector<Integer> vecIds, int parent)
	{
		System.out.println(TRACE_HEADER + "onBugsMoved()");
		return new CTriggerStatus();
	}

	/**
	 * The class holds no fields beyond the header constant, so terminating releases nothing and
	 * only prints its trace line.
	 */
	public CTriggerStatus terminate()
	{
		System.out.println(TRACE_HEADER + "terminate()");
		return new CTriggerStatus();
	}
}
