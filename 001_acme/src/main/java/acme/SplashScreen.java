/*
 * Builds an undecorated Swing window with a title label and a connecting message. display shows it
 * centered on the screen, and getWindow hands the window out so the caller can dispose of it.
 */
package acme;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The window shown while the agent checks its settings; the settings check disposes it.
 */
public class SplashScreen {

    private final JWindow window = new JWindow();

    public SplashScreen() {
        // Mode 2 titles the window XSubAgent; any other mode gives XAgent.
        JLabel label = new JLabel(GlobalSettings.mode == 2 ? "XSubAgent" : "XAgent", SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(40, 80, 40, 80));
        window.getContentPane().add(label, BorderLayout.CENTER);
        window.getContentPane().add(new JLabel("connecting to the server...", SwingConstants.CENTER), BorderLayout.SOUTH);
    }

    public void display() {
        // pack sizes the window to its labels first, so the centering uses the final size.
        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    public Window getWindow() {
        return window;
    }
}
