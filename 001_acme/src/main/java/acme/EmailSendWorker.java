/*
 * Sends the password-reset mail in the background with the owner's recipient, attachments and
 * body, printing to standard error when sending reports failure. done then deletes the owner's
 * temporary folder when it exists and logs a failed deletion.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.swing.SwingWorker;

/**
 * Sends the password-reset mail of a PasswordResetEmailThread, then deletes its temporary folder.
 */
class EmailSendWorker extends SwingWorker
{
	final PasswordResetEmailThread owner;

	EmailSendWorker(PasswordResetEmailThread owner)
	{
		this.owner = owner;
	}

	@Override
	public Object doInBackground()
	{
		if (!AppContext.mailFactory.sendMail(owner.recipient, owner.attachments, "[XStudio User Password Reset] [" + owner.username + "] ", owner.body))
			System.err.println("password reset email not sent");
		return null;
	}

	@Override
	public void done()
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "deleting the temporary folder: " + owner.tempFolder);
		if (owner.tempFolder != null && owner.tempFolder.exists() && !CFileUtils.deleteFile(owner.tempFolder))
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't delete the temp folder " + owner.tempFolder + "!");
	}
}
