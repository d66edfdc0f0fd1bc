/*
 * Sends the owner's integrity report as an HTML mail body on a background thread.
 */
package acme;

import javax.swing.SwingWorker;

class ReportMailWorker2 extends SwingWorker {

    final IntegrityReportThread owner;

    ReportMailWorker2(IntegrityReportThread owner) {
        super();

        this.owner = owner;
    }


    @Override
    public Object doInBackground() {


        // The boolean result of sendMail is checked, but both branches are empty, so success and
        // failure are handled the same way.
        if (AppContext.mailFactory.sendMail(owner.checkName,"[XStudio Integrity Report]",owner.htmlReport.toString())) {
            //ok
        }
        else {
            //ko
        }

        return null;
    }

    @Override
    public void done() {

    }


}
