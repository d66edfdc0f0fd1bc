/*
 * Sends one bug-update notification email off the Swing event thread, then removes the request's
 * temporary folder. doInBackground uses the bug status in the BugUpdateRequest to choose the main
 * recipients and the copies. It builds a copy list with no duplicates that never repeats a main
 * recipient, and hands everything to the shared mail factory. done runs once the background work
 * ends and deletes the temp folder if it still exists. Both methods read the request, so it must
 * stay unchanged until done has run.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Vector;

import javax.swing.SwingWorker;

class BugNotificationWorker extends SwingWorker {

    /**
     * Holds the mail data and the temporary folder, read first by doInBackground and then by done.
     */
    final BugUpdateRequest m_request;

    BugNotificationWorker(BugUpdateRequest request) {
        m_request = request;
    }

    @Override
    public Object doInBackground() {
        // Stays false when the status is none of 10, 20, 30, 40 or 50, so such requests send
        // nothing and end in the error message below.
        boolean result = false;

        // Copy list built step by step; each add first checks the address is not already a copy or
        // a main recipient, so an address in both the QA list and the extra copies appears once.
        Vector ccs = new Vector();

        // -------------------------------
        // 1. bug status 20 or 50: QA notification
        // -------------------------------
        if (m_request.bugStatus == 20 || m_request.bugStatus == 50) {

            // With at least one QA address, the QA list itself is the To list; with none, the
            // developer is addressed alone, though the subject still carries the QA tag.
            if (m_request.qaAddresses.size() > 0) {
                // Preparing the recipients vector (QA list), BU and developer in copy
                Vector recipents = m_request.qaAddresses;

                if (!ccs.contains(AppContext.textBu) && !recipents.contains(AppContext.textBu))
                    ccs.add(AppContext.textBu);

                if (!ccs.contains(m_request.devAddress) && !recipents.contains(m_request.devAddress))
                    ccs.add(m_request.devAddress);

                for (int i = 0; i < m_request.extraCcAddresses.size(); i++) {
                    String to = (String) m_request.extraCcAddresses.get(i);
                    if (!ccs.contains(to) && !recipents.contains(to))
                        ccs.add(to);
                }

                result = AppContext.mailFactory.sendMail(recipents,
                    ccs,
                    "[XStudio Bug Update] [QA] [" + m_request.subjectTag + "] " + m_request.subjectText,
                    m_request.mailBody,
                    m_request.mailFormat,
                    m_request.mailAttachments);
            }
            else {
                // Preparing the recipients vector (developer), BU in copy
                Vector recipents = new Vector();
                recipents.add(m_request.devAddress);

                if (!ccs.contains(AppContext.textBu) && !recipents.contains(AppContext.textBu))
                    ccs.add(AppContext.textBu);

                for (int i = 0; i < m_request.extraCcAddresses.size(); i++) {
                    String to = (String) m_request.extraCcAddresses.get(i);
                    if (!ccs.contains(to) && !recipents.contains(to))
                        ccs.add(to);
                }

                result = AppContext.mailFactory.sendMail(recipents,
                    ccs,
                    "[XStudio Bug Update] [QA] [" + m_request.subjectTag + "] " + m_request.subjectText,
                    m_request.mailBody,
                    m_request.mailFormat,
                    m_request.mailAttachments);
            }

        }
        // -------------------------
        // 2. bug status 10, 30 or 40: Dev notification
        // -------------------------
        else if (m_request.bugStatus == 10 || m_request.bugStatus == 30 || m_request.bugStatus == 40) {

            // preparing the recipients vector (developer), BU and QA in copy
            Vector<String> recipents = new Vector<String>();
            recipents.add(m_request.devAddress);

            if (!ccs.contains(AppContext.textBu) && !recipents.contains(AppContext.textBu))
                ccs.add(AppContext.textBu);

            // Here the QA addresses become copies, so developer-side statuses still keep QA
            // informed.
            for (int i = 0; i < m_request.qaAddresses.size(); i++) {
                String to = (String) m_request.qaAddresses.get(i);
                if (!ccs.contains(to) && !recipents.contains(to))
                    ccs.add(to);
            }

            for (int i = 0; i < m_request.extraCcAddresses.size(); i++) {
                String to = (String) m_request.extraCcAddresses.get(i);
                if (!ccs.contains(to) && !recipents.contains(to))
                    ccs.add(to);
            }

            result = AppContext.mailFactory.sendMail(recipents,
                ccs,
                "[XStudio Bug Update] [Dev] [" + m_request.subjectTag + "] " + m_request.subjectText,
                m_request.mailBody,
                m_request.mailFormat,
                m_request.mailAttachments);
        }

        // The outcome is only logged; doInBackground returns null, so the worker's result carries
        // nothing.
        if (!result)
            System.err.println("notification email not sent");

        return null;
    }

    @Override
    public void done() {

        // Runs after doInBackground has finished, whether or not mail went out; a failed delete is
        // only traced.
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[utilities     ]  ", "deleting the temporary folder: " + m_request.tempFolder);
        // deleting the temporary folder
        if (m_request.tempFolder != null && m_request.tempFolder.exists()) {
            if (!CFileUtils.deleteFile(m_request.tempFolder)) {
                CTraceUtils.trace((short)1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't delete the temp folder " + m_request.tempFolder + "!");
            }
        }
    }
}
