package acme;

import java.util.Vector;

/**
 * Mails the report of a failed testcase, with the files the launcher attached to it, to the session
 * operator and followers.
 */
public class FailureNotifier {

    private final String to;
    private final Vector cc;
    private final Vector attachments;
    private final String message;

    public FailureNotifier(String to, Vector cc, Vector attachments, String message) {
        this.to = to;
        this.cc = cc;
        this.attachments = attachments;
        this.message = message;
    }

    public void send() {
        Vector recipients = new Vector();
        recipients.add(to);
        AppContext.mailFactory.sendMail(recipients, cc == null ? new Vector() : cc, "Testcase failure", message, "text/plain", attachments == null ? new Vector() : attachments);
    }
}
