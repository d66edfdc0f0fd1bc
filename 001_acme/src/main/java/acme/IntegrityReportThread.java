/*
 * Builds the whole HTML report in the constructor, so the mail content is fixed before start. The
 * ReportMailWorker2 that start creates is handed this object, from which checkName and htmlReport
 * can be read. start and stop only manage that SwingWorker.
 */
package acme;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTextUtils;

import javax.swing.SwingWorker;

/**
 * Mails the database integrity report (the expected and the measured schema descriptions side by side,
 * with the server's identity and status) to checkName; start runs a ReportMailWorker2.
 */
public class IntegrityReportThread extends CThread
{
	/**
	 * Set only by start, so stop needs start to have run first.
	 */
	private SwingWorker worker;

	/** the address the report goes to */
	final String checkName;

	final StringBuffer htmlReport = new StringBuffer();

	public IntegrityReportThread(String to, String theoreticalReport, String measuredReport, String server, String name, String databaseType,
			String restApiBaseUrl, String statusJson)
	{
		checkName = to;
		htmlReport.append("<html><body><h1>Integrity report</h1><table border=\"1\">");
		// The "" + value turns a null into the text "null" before it is escaped, so a missing
		// field shows as null in the table.
		htmlReport.append("<tr><td>server</td><td>" + CTextUtils.escapeAttributeString("" + server) + "</td></tr>");
		htmlReport.append("<tr><td>name</td><td>" + CTextUtils.escapeAttributeString("" + name) + "</td></tr>");
		htmlReport.append("<tr><td>database type</td><td>" + CTextUtils.escapeAttributeString("" + databaseType) + "</td></tr>");
		htmlReport.append("<tr><td>REST API</td><td>" + CTextUtils.escapeAttributeString("" + restApiBaseUrl) + "</td></tr>");
		htmlReport.append("<tr><td>status</td><td>" + CTextUtils.escapeAttributeString("" + statusJson) + "</td></tr></table>");
		htmlReport.append("<table border=\"1\"><tr><th>expected</th><th>measured</th></tr><tr><td><pre>" + CTextUtils.escapeAttributeString("" + theoreticalReport)
				+ "</pre></td><td><pre>" + CTextUtils.escapeAttributeString("" + measuredReport) + "</pre></td></tr></table></body></html>");
	}

	@Override
	public void stop()
	{
		// cancel(true) lets the worker be interrupted while it is still sending.
		worker.cancel(true);
	}

	@Override
	public void start()
	{
		worker = new ReportMailWorker2(this);
		worker.execute();
	}
}
