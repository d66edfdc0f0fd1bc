/*
 * Sends the package-import notification mail off the Swing event thread, using the importer's
 * subject, recipients and body. Then, in done(), it deletes the importer's temporary base folder
 * and logs progress.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.swing.SwingWorker;

class PackageImportNotifier extends SwingWorker {
    final ImportPackageEmailThread importer;

    PackageImportNotifier(ImportPackageEmailThread importer) {
        this.importer = importer;
    }
    @Override
    public Object doInBackground() {
        if (AppContext.mailFactory.sendMail(importer.subject, importer.recipients, "[Package Imported Notification] [" + importer.packageName + "] ", importer.emailBody)) {
        }

        return null;
    }
    @Override
    public void done() {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "deleting the temporary folder: " + importer.baseDir);
        // Null and already missing folders are skipped, so only a failed deletion of an existing
        // folder is logged.
        if (importer.baseDir != null && importer.baseDir.exists() && !CFileUtils.deleteFile(importer.baseDir)) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't delete the temp folder " + importer.baseDir + "!");
        }
    }
}
