/*
 * Shows the REST base URL and default username from AppContext.applicationPropsAlt in two stacked
 * labels, which the constructor fills once.
 */
package acme;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the REST server settings the agent connects with; refresh() re-reads them.
 */
public class ApplicationSettingsScreen extends JPanel {

    private final JLabel baseUrl = new JLabel();
    private final JLabel username = new JLabel();

    public ApplicationSettingsScreen() {
        super(new GridLayout(2, 1));
        add(baseUrl);
        add(username);
        refresh();
    }

    /**
     * Reads the settings anew on each call, so later changes appear only after another call.
     */
    public void refresh() {
        baseUrl.setText("REST API base url: " + AppContext.applicationPropsAlt.getRestApiBaseUrl());
        username.setText("REST API username: " + AppContext.applicationPropsAlt.getRestApiDefaultUsername());
    }
}
