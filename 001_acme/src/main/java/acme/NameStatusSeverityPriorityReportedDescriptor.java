/*
 * Holds a defect's name, its status, severity, priority and freeze codes, its reporter id and its
 * assignee list, with the list's first entry also kept in assignedToId.
 */
package acme;

import java.util.ArrayList;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A defect: name, status, severity, priority, freeze state, reporter and assignees (the first
 * assignee also in assignedToId).
 */
public class NameStatusSeverityPriorityReportedDescriptor extends CDescriptor
{
	public String name;
	public short status;
	public short severity;
	public short priority;
	public short freeze;
	public int reporterId;
	public int assignedToId;
	public ArrayList assignedToIds;

	public NameStatusSeverityPriorityReportedDescriptor(String name, short status, short severity, short priority, short freeze, int reporterId, ArrayList assignedToIds)
	{
		this.name = name;
		this.status = status;
		this.severity = severity;
		this.priority = priority;
		this.freeze = freeze;
		this.reporterId = reporterId;
		this.assignedToIds = assignedToIds;
		// An empty list gives 0; otherwise element 0 is cast to Integer and unboxed. A null list
		// throws here, and later changes to the list leave assignedToId as it was.
		this.assignedToId = assignedToIds.isEmpty() ? 0 : (Integer) assignedToIds.get(0);
	}
}
