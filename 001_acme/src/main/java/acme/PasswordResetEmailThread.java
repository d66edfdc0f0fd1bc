/*
 * Builds the HTML body of a password-reset email in the constructor and sends it later on a
 * background worker. The constructor wraps the caller's parameters in a properties XML root that
 * also carries the web base URL, and reads the username and token from it. It then copies the
 * email templates into a fresh export folder and transforms the reset XSLT into HTML. If no folder
 * can be created, a fixed error page becomes the body. start() must run before stop(), since only
 * start() creates the worker that stop() cancels.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.IConstantsThread;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingWorker;

import org.w3c.dom.Document;

/**
 * A thread for sending emails
 */
public class PasswordResetEmailThread extends CThread implements ReportExportable, ShortSamples, IConstantsThread {

    private SwingWorker worker;
    final String recipient;
    final Vector attachments;
    File tempFolder;//temporary folder to create the email
    final String username;
    private final String token;
    final String body;
    private final boolean adminCopy;
    private final boolean useLocalBuilder;

    public PasswordResetEmailThread(String recipient, Vector attachments, boolean adminCopy, boolean useLocalBuilder, String parametersAsString) {
        this.recipient = recipient;
        this.attachments = attachments;
        this.adminCopy = adminCopy;
        this.useLocalBuilder = useLocalBuilder;
        // parametersAsString is appended raw, so it must be well-formed child elements such as
        // username and token, or parsing the document fails.
        StringBuffer inputXmlData = new StringBuffer();

        inputXmlData.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        inputXmlData.append("<properties xstudioWebBaseUrl=\"" + AppContext.webBaseUrl + "\">");
        inputXmlData.append(parametersAsString);
        inputXmlData.append("</properties>");
        Document doc = CXmlDocumentFactory.createXMLDoc(inputXmlData.toString());

        username = CXmlDocumentFactory.getNodeStringValueFromXPath(doc, "properties/username");
        token = CXmlDocumentFactory.getNodeStringValueFromXPath(doc, "properties/token");
        // In these regexes, \x2e matches a literal dot, so files such as email_Lib.xslt, *.gif and
        // *.css are copied.
        String copyFoldersPatterns = "^export|resources|css|images|xsl$";
        String copyFilesPatterns = "^(email.*\\x2exslt)|(email_Lib\\x2exslt)|(.*\\x2egif)|(.*\\x2ecss)$";

        tempFolder = this.useLocalBuilder
                ? EmailEngine.createExportFolder(copyFoldersPatterns, copyFilesPatterns)
                : EmailEngine.createExportFolder(copyFoldersPatterns, copyFilesPatterns);

        // body is final, so each branch must assign it exactly once.
        if (tempFolder == null) {
            body = "<html><body><h1>Email construction failed - Please contact Examplesoft Support</h1></body></html>";
        } else {
            body = this.useLocalBuilder
                    ? EmailEngine.transformTemplate(inputXmlData.toString(), tempFolder + "/export/xsl/email_user_password_reset.xslt", new File(tempFolder + "/export"))
                    : EmailEngine.transformTemplate(inputXmlData.toString(), tempFolder + "/export/xsl/email_user_password_reset.xslt", new File(tempFolder + "/export"));
        }
    }

    @Override
    public void stop() {
        worker.cancel(true);
    }

    @Override
    public void start() {
        worker = new EmailSendWorker(this);
        worker.execute();

    }
}
