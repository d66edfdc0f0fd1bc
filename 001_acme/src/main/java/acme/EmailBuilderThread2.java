/*
 * Renders the email_user_disabled_too_many_failed_login XSLT template into an HTML mail body, then
 * hands this instance to a SwingWorker. The constructor wraps the caller's XML fragment in a
 * properties document and reads username and reason from it. It copies matching template folders
 * and files into an export folder and transforms the same XML string into emailHtml. start creates
 * and runs a UserDisabledMailWorker for this object, and stop cancels that worker.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.IConstantsThread;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingWorker;

import org.w3c.dom.Document;

public class EmailBuilderThread2 extends CThread implements
	ReportExportable,
	ShortSamples,
	IConstantsThread
{
	private SwingWorker worker;

	final String recipient;
	final Vector parameters;
	final String username;
	private final String reason;
	private final boolean notifyAdmin;
	
	final String emailHtml;
	private final boolean useAlternateEngine;
	
	/**
	 * Package-private like recipient, parameters, username and emailHtml, so other classes in acme
	 * can read them.
	 */
	File exportDir;

	public EmailBuilderThread2(
		String recipient,
		Vector parameters,
		boolean notifyAdmin,
		boolean useAlternateEngine,
		String xmlParams
	){
		this.recipient = recipient;
		this.parameters = parameters;
		this.notifyAdmin = notifyAdmin;
		this.useAlternateEngine = useAlternateEngine;

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		// xmlParams is inserted unchanged, so it must be well-formed XML elements or the document
		// will not parse. The root carries the web base URL as an attribute, and this same string
		// is what gets transformed.
		sb.append("<properties xstudioWebBaseUrl=\"" + AppContext.webBaseUrl + "\">");
		sb.append(xmlParams);
		sb.append("</properties>");
		Document doc =
			CXmlDocumentFactory.createXMLDoc(
				sb.toString()
			);

		this.username =
			CXmlDocumentFactory.getNodeStringValueFromXPath(
				doc,
				"properties/username"
			);
		this.reason =
			CXmlDocumentFactory.getNodeStringValueFromXPath(
				doc,
				"properties/reason"
			);

		String exportedFoldersToTransferToReportsDir =
			"^export|resources|css|images|xsl$";
		String exportedFilesToTransferToReportsDir =
			"^(email.*\\x2exslt)|(email_Lib\\x2exslt)|(.*\\x2egif)|(.*\\x2ecss)$";
		exportDir = 
			(useAlternateEngine ?
				EmailEngine.createExportFolder(
					exportedFoldersToTransferToReportsDir,
					exportedFilesToTransferToReportsDir
				):
				EmailEngine.createExportFolder(
					exportedFoldersToTransferToReportsDir,
					exportedFilesToTransferToReportsDir
				)
			)
		;
		// When no export folder comes back, a fixed error page becomes the body and no
		// transformation runs.
		if(exportDir == null){
			emailHtml = "<html><body><h1>Email construction failed - " +
				"Please contact Acme Support</h1></body></html>";
		}
		else {
			emailHtml =
				(useAlternateEngine ?
					EmailEngine.transformTemplate(
						sb.toString(),
						exportDir + "/export/xsl/email_user_disabled_too_many_failed_login.xslt",
						new File(exportDir + "/export")
					) :
					EmailEngine.transformTemplate(
						sb.toString(),
						exportDir + "/export/xsl/email_user_disabled_too_many_failed_login.xslt",
						new File(exportDir + "/export")
					)
				)
			;
		}
	}

	@Override
	public void stop() {
		// worker is assigned only in start, so stop must come after start.
		worker.cancel(true);
	}

	@Override
	public void start(){
		// Each start creates a new worker, and the field keeps only the latest one, which is the
		// one stop cancels.
		worker = new UserDisabledMailWorker(this);
		worker.execute();
	}
}
