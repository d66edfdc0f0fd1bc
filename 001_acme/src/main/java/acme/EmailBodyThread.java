/*
 * Builds the HTML body of a defect-created email in the constructor, then runs an EmailBodyWorker
 * over this object on a SwingWorker thread. The constructor wraps the incoming HTML fragment and
 * date in one XML properties document and reads the defect, reporter, assigned-to and CC data from
 * it with XPath. It then prepares an export folder and transforms that same XML through an XSLT
 * template into emailHtml. stop cancels the worker that start creates, so start has to run first.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CConversionUtils;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingWorker;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmailBodyThread extends CThread implements ReportExportable, ShortSamples, IConstantsThread {

	////////////////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////////////////

	// the swing worker
	private SwingWorker worker;
	
	// report
	final String reporterEmail;
	
	// extracted name and email lists
	private final String reporterName;
	private final Vector assignedToNames;
	final Vector assignedToEmails;
	private final Vector ccNames;
	final Vector ccEmails;

	// created defect
	final String defectId;
	final String defectName;
	final short defectStatus;
	
	// embedded images list
	final Vector imageList;
	/**
	 * Set to Math.round(Math.random() * Integer.MAX_VALUE) as text, so it ranges from 0 to
	 * 2147483647; for example, 0.5 gives 1073741824. The same id is passed to
	 * replacePseudoImagesInEmailContent, so every image rewritten in the HTML carries it.
	 */
	final String randomId;
	
	// final sections
	final String emailHtml;
	
	// export folder
	File exportDir;

	////////////////////////////////////////////////////////////////////////////
	// Constructor - Destructor
	////////////////////////////////////////////////////////////////////////////

	public EmailBodyThread(String metaData, String htmlData) {
		// extracting the embedded images list
		imageList = ConnectionRecovery.collectImageAttachments(htmlData);

		// creating a random image id for the embedded images
		randomId = "" + Math.round(Math.random() * (double) Integer.MAX_VALUE);

		// replacing the pseudo images by their absolute path
		String html = CConversionUtils.replacePseudoImagesInEmailContent(htmlData, randomId);
		
		// creating the document
		StringBuffer sb = new StringBuffer();
		// The HTML fragment and metaData go in as raw markup without escaping, so together with
		// this wrapper they must form well-formed XML.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<properties xstudioWebBaseUrl=\"" + AppContext.webBaseUrl + "\">");
		// The XPaths below read id, name, status, reporter, assignedTo and cc as direct children
		// of properties, so those elements have to arrive in this fragment.
		sb.append(html);
		sb.append("<date>" + metaData + "</date>");
		sb.append("</properties>");

		// parsing the document
		final Document doc = CXmlDocumentFactory.createXMLDoc(sb.toString());

		// extracting informations
		defectId = 
				CXmlDocumentFactory.getNodeStringValueFromXPath(doc,
					"properties/id");
		defectName = 
				CXmlDocumentFactory.getNodeStringValueFromXPath(doc,
					"properties/name");
		defectStatus = 
				CXmlDocumentFactory.getNodeShortValueFromXPath(doc,
					"properties/status");
		
		reporterName = 
				CXmlDocumentFactory.getNodeStringValueFromXPath(doc,
					"properties/reporter/@name");
		reporterEmail = 
				CXmlDocumentFactory.getNodeStringValueFromXPath(doc,
					"properties/reporter/@email");

		// extracting assigned-to persons
		assignedToNames = new Vector();
		assignedToEmails = new Vector();

		NodeList assignedToList = 
				CXmlDocumentFactory.getNodeObjListFromXPath(doc,
					"properties/assignedTo");

		// Each assignedTo node adds one name and one email at the same index, so the two vectors
		// stay aligned; with no such nodes both stay empty.
		for ( int i=0; i<assignedToList.getLength(); i++ ) {
			Node currentAssignedToNode = assignedToList.item(i);
			assignedToNames.add(
					CXmlDocumentFactory.getNodeStringValueFromXPath(currentAssignedToNode,
							"@name"));
			assignedToEmails.add(
					CXmlDocumentFactory.getNodeStringValueFromXPath(currentAssignedToNode,
							"@email"));
		}

		// extracting CC persons
		ccNames = new Vector();
		ccEmails = new Vector();

		NodeList ccList = 
				CXmlDocumentFactory.getNodeObjListFromXPath(doc,
					"properties/cc");

		for ( int i=0; i<ccList.getLength(); i++ ) {
			Node currentCcNode = ccList.item(i);
			ccNames.add(
					CXmlDocumentFactory.getNodeStringValueFromXPath(currentCcNode,
							"@name"));
			ccEmails.add(
					CXmlDocumentFactory.getNodeStringValueFromXPath(currentCcNode,
							"@email"));
		}

		// preparing the export directory
		String preCopyFolder = "^export|resources|css|images|xsl$",
			preCopyPattern = "^(email.*\\x2exslt)|(email_Lib\\x2exslt)|(.*\\x2egif)|(.*\\x2ecss)$";

		exportDir = null;

		// A non-blank prefix selects EmailEngine, otherwise EmailEngine; both paths use the
		// same folder patterns and template.
		if ( AppContext.prefix != null && AppContext.prefix.trim().length() > 0 ) {
			// The template is email_defect_created.xslt under exportDir/export/xsl. The transform
			// input is the same XML text parsed above, with pseudo images already replaced.
			exportDir = 
					EmailEngine.createExportFolder(preCopyFolder,
						preCopyPattern);

			// if an error occurred, cancelling everything
			if ( exportDir == null ) {
				// Every other final field is already assigned here, so an early return only needs
				// this fallback page in emailHtml.
				emailHtml = "<html><body><h1>Email construction failed - Please contact Acme Support</h1></body></html>";
				return;
			}

			// exporting the result
			emailHtml = 
					EmailEngine.transformTemplate(sb.toString(),
						exportDir + "/export/xsl/email_defect_created.xslt",
						new File(exportDir + "/export"));
		}

		else {
			exportDir = EmailEngine.createExportFolder(preCopyFolder,
					preCopyPattern);

			// if an error occurred, cancelling everything
			if ( exportDir == null ) {
				emailHtml = "<html><body><h1>Email construction failed - Please contact Acme Support</h1></body></html>";
				return;
			}

			// exporting the result
			emailHtml = 
					EmailEngine.transformTemplate(sb.toString(),
						exportDir + "/export/xsl/email_defect_created.xslt",
						new File(exportDir + "/export"));
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Command
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void stop() {
		// worker is only assigned by start; cancelling with true allows the running task to be
		// interrupted.
		worker.cancel(true);
	}

	////////////////////////////////////////////////////////////////////////////
	// Implementation
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void start() {
		// A new worker is created on every start call and receives this object with all the fields
		// the constructor filled.
		worker = new EmailBodyWorker(this);
		worker.execute();
	}
}
