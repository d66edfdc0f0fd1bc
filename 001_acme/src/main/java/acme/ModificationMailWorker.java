/*
 * Sends a test-modification notification email in the background and then removes the temporary
 * export folder. doInBackground builds the subject from the id and name held in the
 * EmailBuilderThread and sends its HTML to the change list. done runs afterwards and deletes the
 * folder whether or not the mail went out.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.swing.SwingWorker;

class ModificationMailWorker extends SwingWorker
{
    final EmailBuilderThread info;

    ModificationMailWorker( EmailBuilderThread info )
    {
        this.info = info;
    }

    @Override
    public Object doInBackground()
    {
        // A failed send is only reported on standard error and nothing is thrown, so cleanup in
        // done still happens.
        boolean ok = AppContext.mailFactory.sendMail( info.changes, "[XStudio Test Modification] [" + info.id + "] " + info.name, info.emailHtml );
        if ( !ok )
        {
            System.err.println( "notification email not sent" );
        }
        return null;
    }

    @Override
    public void done()
    {
        CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[utilities     ]  ", "deleting the temporary folder: " + info.exportFolder );
        // A null or already removed folder passes silently. Only a failed delete is traced, at
        // level 1.
        if ( info.exportFolder != null && info.exportFolder.exists() )
        {
            if ( !CFileUtils.deleteFile( info.exportFolder ) )
            {
                CTraceUtils.trace( (short) 1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't delete the temp folder " + info.exportFolder + "!" );
            }
        }
    }
}
