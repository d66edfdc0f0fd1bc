/*
 * Builds an HTML notification about an import package in the constructor, then sends it on a
 * background worker. The constructor wraps the caller's XML fragment in a properties root carrying
 * the web base URL, reads the package name from it, creates an export folder and transforms the
 * wrapped XML through an email template into emailBody. start hands this object to a new
 * PackageImportNotifier and executes it; stop cancels that worker, so it needs start to have run
 * first.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.IConstantsThread;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingWorker;

/**
  * Thread to send an email notification to announce a new Import package
  * available in the application.
 */
public class ImportPackageEmailThread
extends CThread
implements ReportExportable, ShortSamples, IConstantsThread {

    // settings
    private SwingWorker worker;
    final String subject;
    final Vector recipients;
    final String packageName;
    private final boolean encodeOutput;
    private final boolean useServerBuilder;

    // html export
    final String emailBody;
    File baseDir;

   /**
	 * Constructor
   *
   */
  public ImportPackageEmailThread(String subject, Vector recipients,
    boolean encodeOutput, boolean useServerBuilder, String xml) {

    this.subject = subject;
    this.recipients = recipients;
    this.encodeOutput = encodeOutput;
    this.useServerBuilder = useServerBuilder;
    // html export
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    sb.append("<properties xstudioWebBaseUrl=\"" + AppContext.webBaseUrl + "\">");
    sb.append(xml);
    sb.append("</properties>");
    // The XPath expects the fragment to contain a packageName element directly under the added
    // properties root.
    this.packageName = CXmlDocumentFactory.getNodeStringValueFromXPath(CXmlDocumentFactory.createXMLDoc(sb.toString()), "properties/packageName");

    // export folder patterns
    String v = "^export|resources|css|images|xsl$";
    // \x2e is a literal dot, so names such as email_x.xslt, a.gif or b.css match.
    String v2 = "^(email.*\\x2exslt)|(email_Lib\\x2exslt)|(.*\\x2egif)|(.*\\x2ecss)$";
    this.baseDir = this.useServerBuilder?EmailEngine.createExportFolder(v, v2)
      :EmailEngine.createExportFolder(v, v2);
    // Assigning a fixed fallback page and returning keeps the final emailBody assigned on every
    // path.
    if (this.baseDir == null) {
      emailBody = "<html><body><h1>Email construction failed - Please contact Examplesoft Support</h1></body></html>";
      return;
    }

    this.emailBody = this.useServerBuilder ?EmailEngine.transformTemplate(sb.toString(), this.baseDir+"/export/xsl/email_import_package.xslt", new File(this.baseDir+"/export"))
      :EmailEngine.transformTemplate(sb.toString(), this.baseDir+"/export/xsl/email_import_package.xslt", new File(this.baseDir+"/export"));
  }// end ImportPackageEmailThread()


  /**
   * Stop method
   */
  @Override
  public void stop() {
    this.worker.cancel(true);
  }


  /**
   * Start method
   */
  @Override
  public void start() {
    this.worker = new PackageImportNotifier(this);
    this.worker.execute();
  }

}// end class
