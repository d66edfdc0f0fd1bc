/*
 * Sends a test-creation notification email off the Swing event thread, then removes the request's
 * temporary folder. doInBackground builds a subject such as "[XStudio Test Creation] [ctx] title"
 * and hands recipients and body to the shared mail factory; done runs after it finishes.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.swing.SwingWorker;

class NotificationWorker extends SwingWorker {

	final TestCreatedNotifier request;

	NotificationWorker(final TestCreatedNotifier aRequest) {
		super();
		request = aRequest;
	}

	@Override
	public Object doInBackground() {
		if (!AppContext.mailFactory.sendMail(
				request.recipients,
				"[XStudio Test Creation] " +
						"[" + request.subjectContext + "] " +
						request.subjectTitle,
				request.messageBody)) {
			System.err.println("notification email not sent");
		}
		return null;
	}

	@Override
	public void done() {
		CTraceUtils.trace((short) 3,
				AppContext.logLevel, true,
				"[utilities     ]  ",
				"deleting the temporary folder: " + request.tempFolder);
		// The null and exists checks skip requests without a folder, so only a real failed delete
		// is logged.
		if (request.tempFolder != null && request.tempFolder.exists()
				&& !CFileUtils.deleteFile(request.tempFolder)) {
			CTraceUtils.trace((short) 1,
					AppContext.logLevel, true,
					"[utilities     ]  ",
					"couldn't delete the temp folder " + request.tempFolder + "!");
		}
	}
}
