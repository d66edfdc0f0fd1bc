package acme;

import com.zenrano.xcommon.thread.CThread;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingWorker;

/**
 * The defect-updated notice: the changes made at a date to a defect, mailed (as a developer notice, with
 * AppContext.textBu in copy) to the address of the user who made them; start runs a BugNotificationWorker.
 */
public class BugUpdateRequest extends CThread
{
	private SwingWorker worker;

	final short bugStatus = 10;
	final Vector qaAddresses = new Vector();
	final String devAddress;
	final Vector extraCcAddresses = new Vector();
	final String subjectTag;
	final String subjectText;
	final String mailBody;
	final String mailFormat = "text/html";
	final Vector mailAttachments = new Vector();
	File tempFolder;

	/**
	 * @param changes the changes as HTML fragments
	 */
	public BugUpdateRequest(String date, Vector changes, String bugName, String emailAddress)
	{
		devAddress = emailAddress;
		subjectTag = date;
		subjectText = bugName;
		StringBuffer body = new StringBuffer("<html><body><p>" + bugName + " (" + date + ")</p><ul>");
		for (int i = 0; i < changes.size(); i++)
			body.append("<li>" + changes.get(i) + "</li>");
		mailBody = body.append("</ul></body></html>").toString();
	}

	@Override
	public void stop()
	{
		worker.cancel(true);
	}

	@Override
	public void start()
	{
		worker = new BugNotificationWorker(this);
		worker.execute();
	}
}
