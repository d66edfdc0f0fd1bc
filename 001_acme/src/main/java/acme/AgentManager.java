/*
 * Lays out the agent window as one read-only, scrollable log area and starts the agent's pool
 * worker once that area is in place. displayMessage may be called from any thread: it stamps the
 * line with the current time and hands the append to the Swing event thread.
 */
package acme;

import com.zenrano.xcommon.utils.CCalendarUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The agent window's content: the log of the agent's messages. Building it starts the agent's
 * pool (poll loop or XML-RPC server) through AgentPoolWorker.
 */
public class AgentManager {

    private final JTextArea messages = new JTextArea();
    private SplashScreen splashScreen;

    public AgentManager(Container contentPane) {
        messages.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(messages);
        scrollPane.setPreferredSize(new Dimension(700, 400));
        contentPane.setLayout(new BorderLayout());
        contentPane.add(scrollPane, BorderLayout.CENTER);
        new AgentPoolWorker(this).start();
    }

    public void setSplashScreen(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }

    public void displayMessage(final String message) {
        // The time is taken on the calling thread, so it records when the message was posted, not
        // when Swing gets round to appending it.
        final String line = new Date(CCalendarUtils.getCurrentTimeMillis()) + "  " + message + "\n";
        SwingUtilities.invokeLater(() -> {
            messages.append(line);
            messages.setCaretPosition(messages.getDocument().getLength());
        });
    }
}
