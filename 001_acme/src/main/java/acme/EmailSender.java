/*
 * Builds the HTML body of a session-completed email at construction time. It wraps the caller's
 * property XML in a properties root, reads the id and name from it, and runs an XSLT template
 * found in an export folder. start then hands this object to a ReportMailWorker running as a
 * SwingWorker, and stop cancels that worker.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.IConstantsThread;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingWorker;

import org.w3c.dom.Document;

public class EmailSender extends CThread implements ReportExportable,
    ShortSamples, IConstantsThread
{
  private SwingWorker worker;
  
  final String title, propertyId, propertyName;
  final Vector recipients;
  final boolean notify;
  final String body;
  
  File exportFolder;
  
  public EmailSender(String title, Vector recipients, boolean notify, String xstring)
  {     
    this.title = title;
    this.recipients = recipients;
    this.notify = notify;

    //Prepend info for xsl transformation lookups
    StringBuffer buff=new StringBuffer();
   
    // The same wrapped string is parsed below and also passed to the transform, so the template
    // sees the webBaseUrl attribute on the root.
    buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");    
    buff.append("<properties xstudioWebBaseUrl=\""+AppContext.webBaseUrl+"\">");
    buff.append(xstring);
    buff.append("</properties>");
    
    Document xdocument = CXmlDocumentFactory.createXMLDoc(buff.toString());

    //Extract fields of interest from the property tree
    this.propertyId = CXmlDocumentFactory.getNodeStringValueFromXPath(xdocument, "properties/id");
    this.propertyName = CXmlDocumentFactory.getNodeStringValueFromXPath(xdocument, "properties/name");
      
    //Get root folder for export resources
    exportFolder=EmailEngine.createExportFolder("^export|resources|css|images|xsl$","^(email.*\\x2exslt)|(email_Lib\\x2exslt)|(.*\\x2egif)|(.*\\x2ecss)$");
    
    // When the folder is null, body becomes a fixed error page. Returning early skips building
    // template paths from a null folder, and every final field has still been assigned.
    if(exportFolder == null)
    {
      body = "<html><body><h1>Email construction failed - Please contact Acme Support</h1></body></html>";

      return;
    }
    
    //Generate mail body
    body=EmailEngine.transformTemplate(buff.toString(),exportFolder+"/export/xsl/email_session_completed.xslt",new File(exportFolder+"/export"));
  }

  @Override
  public void stop()
  {
    // Must follow start, because worker is null until start assigns it.
    worker.cancel(true);
  }
    
  @Override
  public void start()
  {
    worker = new ReportMailWorker(this);
    
    worker.execute();
  }
}
