/*
 * Sends one mail off the Swing event thread, using the fields of a MailRequest, then deletes the
 * request's temporary folder back on the event thread.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.swing.SwingWorker;

class MailSendWorker extends SwingWorker
{
    final MailRequest owner;

    MailSendWorker(MailRequest owner)
    {
        this.owner = owner;
    }

    @Override
    public Object doInBackground()
    {
        boolean     result = false;
        // When the code or the text is missing, the subject is only the fixed prefix; otherwise
        // the group and code are parsed as numbers, so non-numeric values throw
        // NumberFormatException, and their description goes into the subject.
        if (owner.messageCode == null || owner.messageText == null)
        {
            result = AppContext.mailFactory.sendMail(owner.recipient, "[XStudio Message]", owner.body, owner.sender, owner.replyAddress);
        }
        else
        {
            int     messageCode = 0;
            short   messageGroup = Short.parseShort(owner.messageGroup);

            messageCode = Integer.parseInt(owner.messageCode);
            String title = ExportScope.describeItem(messageGroup, messageCode);
            result = AppContext.mailFactory.sendMail(owner.recipient, "[XStudio Message] " + title + " " + owner.messageText, owner.body, owner.sender, owner.replyAddress);
        }
        // The send result is kept only locally; get() on this worker yields null.
        return null;
    }

    @Override
    public void done()
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "deleting the temporary folder: " + owner.tempFolder);
        // Runs after the send whatever its outcome; a failed deletion is only traced at level 1.
        if ((owner.tempFolder != null) && owner.tempFolder.exists() && !CFileUtils.deleteFile(owner.tempFolder))
        {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't delete the temp folder " + owner.tempFolder + "!");
        }
    }
}
