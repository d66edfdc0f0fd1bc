/*
 * Sends the notification mail off the calling thread. doInBackground copies each usable image into
 * the owner's export folder under a new name, then sends the HTML mail with those copies attached.
 * done logs a failure thrown from doInBackground and deletes the export folder. Both methods read
 * the owner's fields, which must be filled before the worker runs.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.SwingWorker;

/**
 * Sends the defect-created mail of an EmailBodyThread to the assignees, the cc list in copy, with its
 * images inline (content id "attachmentId_randomId").
 */
class EmailBodyWorker extends SwingWorker
{
	final EmailBodyThread owner;

	EmailBodyWorker(EmailBodyThread owner)
	{
		this.owner = owner;
	}

	@Override
	public Object doInBackground() throws Exception
	{
		Vector images = new Vector();
		for (int i = 0; i < owner.imageList.size(); i++)
		{
			File image = new File("" + owner.imageList.get(i));
			// Only existing images whose name holds an underscore after its first character are
			// copied. The part before the first underscore is kept, so "42_shot.png" becomes "42_"
			// followed by randomId.
			if (owner.exportDir != null && image.exists() && image.getName().indexOf('_') > 0)
			{
				File inline = new File(owner.exportDir, image.getName().substring(0, image.getName().indexOf('_')) + "_" + owner.randomId);
				Files.copy(image.toPath(), inline.toPath());
				images.add(inline);
			}
		}
		if (!AppContext.mailFactory.sendMail(owner.assignedToEmails, owner.ccEmails, "[XStudio Bug Creation] [" + owner.defectId + "] " + owner.defectName, owner.emailHtml, "text/html", images))
			System.err.println("notification email not sent");
		return null;
	}

	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch (Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "notification email not sent: " + (e.getCause() != null ? e.getCause() : e));
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "deleting the temporary folder: " + owner.exportDir);
		if (owner.exportDir != null && owner.exportDir.exists() && !CFileUtils.deleteFile(owner.exportDir))
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't delete the temp folder " + owner.exportDir + "!");
	}
}
