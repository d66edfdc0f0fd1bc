/*
 * Wraps the static AgentLauncher.loadApplication call in a Runnable so a Thread can run it.
 */
package acme;

class ApplicationLoader implements Runnable {

    @Override
    public void run() {
        AgentLauncher.loadApplication();
    }
}
