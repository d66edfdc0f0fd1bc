/*
 * Builds an HTML email body once, at construction, then hands this object to a SwingWorker. The
 * constructor writes an XML properties document with the id, name, modifier, date and one element
 * per change. It prepares an export folder through EmailEngine and transforms the XML with the
 * email_test_modified XSLT found there, storing the result in emailHtml. start creates and runs a
 * ModificationMailWorker with this instance, and stop cancels it.
 */
package acme;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTextUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingWorker;

public class EmailBuilderThread extends CThread
        implements ReportExportable,
                ShortSamples, IConstantsThread
{
    private SwingWorker worker;

    final String id, name, emailHtml;

    final Vector changes;
    File exportFolder;

    public EmailBuilderThread(
			final String modificationTime,
			final Vector changes,
			final String id,
                        final String name,
			final String user,
			final Vector emailTargets)
    {
        super();

        this.id = id;

        this.name = name;

        this.changes = emailTargets;

        // build the XML properties content
        final StringBuffer xmlBuildData = new StringBuffer();
        xmlBuildData.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        xmlBuildData.append("<properties xstudioWebBaseUrl=\"" + AppContext.webBaseUrl + "\">");
        xmlBuildData.append("<id>" + CTextUtils.escapeAttributeString(id) + "</id>");
        xmlBuildData.append("<name>" + CTextUtils.escapeAttributeString(name) + "</name>");
        xmlBuildData.append("<modifier>" + CTextUtils.escapeAttributeString(user) + "</modifier>");
        xmlBuildData.append("<date>" + modificationTime + "</date>");

	// Here changes is the constructor parameter, which shadows the field of the same name. Each
	// element is cast to String, so any other type throws ClassCastException.
	final Iterator iterator = changes.iterator();
        while(iterator.hasNext()){
		xmlBuildData.append("<change>" + CTextUtils.escapeAttributeString((String)(iterator.next())) + "</change>");
	}

        xmlBuildData.append("</properties>");


        // Both patterns go unchanged to createExportFolder, which uses them to build the export
        // folder.
        final String exportZipPattern = "^export|resources|css|images|xsl$";

        final String regExKeptFiles = "^(email.*\\x2exslt)|(email_Lib\\x2exslt)|(.*\\x2egif)|(.*\\x2ecss)$";

        exportFolder = null;
        // A non-blank prefix selects EmailEngine. Null or whitespace-only uses
        // EmailEngine.
        if (AppContext.prefix != null && AppContext.prefix.trim().length() > 0) {
            exportFolder = EmailEngine.createExportFolder(exportZipPattern, regExKeptFiles);
            if (exportFolder == null) {
                // emailHtml is final, so it must be assigned before this early return; a null
                // export folder yields this fixed error page instead of a transformed template.
                emailHtml = "<html><body><h1>Email construction failed - Please contact Contoso Support</h1></body></html>";
                return;
            }

            emailHtml = EmailEngine.transformTemplate(xmlBuildData.toString(), exportFolder + "/export/xsl/email_test_modified.xslt", new File(exportFolder + "/export"));
        } else {
            exportFolder = EmailEngine.createExportFolder(exportZipPattern, regExKeptFiles);
            if (exportFolder == null) {
                emailHtml = "<html><body><h1>Email construction failed - Please contact Contoso Support</h1></body></html>";
                return;
            }

            emailHtml = EmailEngine.transformTemplate(xmlBuildData.toString(), exportFolder + "/export/xsl/email_test_modified.xslt", new File(exportFolder + "/export"));
        }


    }


    @Override
    public void stop()
    {
        // cancel(true) allows the running worker to be interrupted. worker is assigned only in
        // start, so start must run first.
        worker.cancel(true);
    }


    @Override
    public void start()
    {
        // A SwingWorker runs only once, so each start builds a new worker.
        worker = new ModificationMailWorker(this);

        worker.execute();
    }
}
