/*
 * Sends a user-disabled notice in the background, then deletes the notice's temporary export
 * folder.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.swing.SwingWorker;

class UserDisabledMailWorker extends SwingWorker
{
    final EmailBuilderThread2 notice;


    UserDisabledMailWorker(EmailBuilderThread2 notice)
    {
        super();
        this.notice = notice;
    }


    @Override
    public Object doInBackground()
    {
        // The subject is the fixed tag followed by the username in brackets, and the send result
        // has no effect.
        if (AppContext.mailFactory.sendMail(notice.recipient, notice.parameters, "[XStudio User Disabled Notification] [" + notice.username + "] ", notice.emailHtml))
        {
        }
        return null;
    }

    @Override
    public void done()
    {
        // done() runs after doInBackground ends or is cancelled, so the folder is removed even
        // when the send fails.
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[utilities     ]  ", "deleting the temporary folder: " + notice.exportDir);
        if (notice.exportDir != null && notice.exportDir.exists())
        {
            if (!CFileUtils.deleteFile(notice.exportDir))
            {
                CTraceUtils.trace((short)1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't delete the temp folder " + notice.exportDir + "!");
            }
        }
    }

}
