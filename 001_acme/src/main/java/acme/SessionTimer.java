/*
 * Drives session polling with a Swing timer: start creates a timer ticking every 500 ms in debug
 * mode or every 750 ms otherwise, attaches a TimerTick built from this object and that timer, and
 * starts it.
 */
package acme;

import javax.swing.Timer;

public class SessionTimer implements Startable
{
    private final CategoryInfo sessionConfig;
    private TimerTick tickListener;
    private Timer timer;

    public SessionTimer(CategoryInfo sessionConfig)
    {
        this.sessionConfig = sessionConfig;
    }

    @Override
    public void start()
    {

        int interval = sessionConfig.isDebugMode() ? 500 : 750;
        timer = new Timer(interval, null);

        tickListener = new TimerTick(this, timer);

        timer.addActionListener(tickListener);
        timer.start();
    }

    public CategoryInfo getSessionConfig()
    {
        return sessionConfig;
    }
}
