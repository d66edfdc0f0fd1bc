package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTextUtils;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingWorker;

import org.w3c.dom.Document;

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
	 * @param bugName the defect as SelectEngine.getBugFullName gives it (id, name ... elements)
	 */
	public BugUpdateRequest(String date, Vector changes, String bugName, String emailAddress)
	{
		Document doc = CXmlDocumentFactory.createXMLDoc("<properties>" + bugName + "</properties>");
		devAddress = emailAddress;
		subjectTag = date;
		subjectText = "[" + CXmlDocumentFactory.getNodeStringValueFromXPath(doc, "properties/id") + "] "
				+ CXmlDocumentFactory.getNodeStringValueFromXPath(doc, "properties/name");
		StringBuffer body = new StringBuffer("<html><body><p>" + CTextUtils.escapeAttributeString(subjectText) + " (" + date + ")</p><ul>");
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
