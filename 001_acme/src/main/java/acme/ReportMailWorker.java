package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.swing.SwingWorker;

class ReportMailWorker extends SwingWorker {
	
	final ReportMailData mailData;
	
	ReportMailWorker(ReportMailData mailData) {
		super();
		this.mailData = mailData;
	}
	
	@Override
	public Object doInBackground() {
		// Both branches send the same recipient, name and body; only the subject prefix changes
		// with the xStudio flag.
		boolean send = (mailData.xStudio) ? 
				AppContext.mailFactory.sendMail(mailData.recipientEmail, 
					mailData.recipientName,
					"[XStudio Session Report] [" + mailData.reportName + "] " + mailData.reportTitle,
					mailData.body) :
				AppContext.mailFactory.sendMail(mailData.recipientEmail, 
					mailData.recipientName,
					"[Agent Session Report] [" + mailData.reportName + "] " + mailData.reportTitle,
					mailData.body);
		
		return null;
	}
	
	/**
	 * Runs after doInBackground ends, even if sending failed or was cancelled, so the temp folder
	 * is kept until the mail is built and sent.
	 */
	@Override
	public void done() {
		CTraceUtils.trace((short) 3, AppContext.logLevel,
				true, "[utilities     ]  ",
				"deleting the temporary folder: " + mailData.tempFolder);
		// A null or already removed folder is skipped quietly; only a failed delete is logged.
		if ( mailData.tempFolder != null
				&& mailData.tempFolder.exists() 
				&& !CFileUtils.deleteFile(mailData.tempFolder) )
			CTraceUtils.trace((short) 1, AppContext.logLevel,
					true,
					"[utilities     ]  ",
					"couldn't delete the temp folder "
							+ mailData.tempFolder + "!");
	} 
}
