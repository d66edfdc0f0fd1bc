/*
 * Holds process-wide static settings: a data service, a mode, a 30-second timeout, a count and two
 * flags.
 */
package acme;

public class GlobalSettings {
	public static AgentManager dataService;
	public static short mode;
	public static int timeoutSeconds = 30;
	public static int count;
	public static boolean enabled = false;
	public static boolean active = false;
}
