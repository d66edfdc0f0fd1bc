/*
 * Sends a session report mail on a SwingWorker background thread and then deletes the report's
 * temporary export folder. done runs after doInBackground finishes and removes the folder whether
 * or not the mail went out.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.swing.SwingWorker;

class ReportMailWorker extends SwingWorker {
	
	final EmailSender mailData;
	
	ReportMailWorker(EmailSender mailData) {
		super();
		this.mailData = mailData;
	}
	
	@Override
	public Object doInBackground() {
		// The two calls differ only in the subject prefix. For example, with notify true,
		// propertyId 42 and propertyName Nightly, the subject is [XStudio Session Report] [42]
		// Nightly.
		boolean send = (mailData.notify) ? 
				AppContext.mailFactory.sendMail(mailData.title, 
					mailData.recipients,
					"[XStudio Session Report] [" + mailData.propertyId + "] " + mailData.propertyName,
					mailData.body) :
				AppContext.mailFactory.sendMail(mailData.title, 
					mailData.recipients,
					"[Agent Session Report] [" + mailData.propertyId + "] " + mailData.propertyName,
					mailData.body);
		
		if (!send)
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ",
					"couldn't send the session report mail to " + mailData.recipients + "!");
		return null;
	}
	
	@Override
	public void done() {
		CTraceUtils.trace((short) 3, AppContext.logLevel,
				true, "[utilities     ]  ",
				"deleting the temporary folder: " + mailData.exportFolder);
		if ( mailData.exportFolder != null
				&& mailData.exportFolder.exists() 
				&& !CFileUtils.deleteFile(mailData.exportFolder) )
			CTraceUtils.trace((short) 1, AppContext.logLevel,
					true,
					"[utilities     ]  ",
					"couldn't delete the temp folder "
							+ mailData.exportFolder + "!");
	} 
}
