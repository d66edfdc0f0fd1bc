package com.zenrano.xapiserver;

import com.zenrano.xcommon.utils.CCalendarUtils;

/**
 * A task run in the background (AppContext.registry, key = its id). The worker reports its
 * progress and ends with a result or an error; StatsActions drops tasks older than 12 hours.
 */
public class LongTask
{
	private final String id;
	private final String kind;
	private final String label;
	private final short scopeType;
	private final short scopeNodeType;
	private final int scopeId;
	private final short targetType;
	private final short targetNodeType;
	private final int targetId;
	private final long timestamp = CCalendarUtils.getCurrentTimeMillis();
	private int progress;
	private String result;
	private String error;

	public LongTask(String id, String kind, String label, short scopeType, short scopeNodeType, int scopeId,
			short targetType, short targetNodeType, int targetId)
	{
		this.id = id;
		this.kind = kind;
		this.label = label;
		this.scopeType = scopeType;
		this.scopeNodeType = scopeNodeType;
		this.scopeId = scopeId;
		this.targetType = targetType;
		this.targetNodeType = targetNodeType;
		this.targetId = targetId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public synchronized void setProgress(int progress)
	{
		this.progress = progress;
	}

	public synchronized void setResult(String result)
	{
		this.result = result;
		this.progress = 100;
	}

	public synchronized void setError(String error)
	{
		this.error = error;
	}

	public synchronized void setError(Exception e)
	{
		setError(e.toString());
	}
}
