package acme;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Swallows the clicks that reach the agent window's glass pane while it shows the wait cursor.
 */
public class GlassPaneMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
        e.consume();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        e.consume();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        e.consume();
    }
}
