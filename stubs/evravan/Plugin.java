/* Stand-in for the host program's Plugin (evravan). Not the real host. */
package evravan;

/**
 * A plug-in that the host sends messages to.
 */
public interface Plugin
{
	/** Sent to every plug-in once all of them are loaded. */
	public static final int APPLICATION_STARTING= 0;

	public void processMessage(int message, Object args[]);
}
