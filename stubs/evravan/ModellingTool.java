/* Stand-in for the host program's ModellingTool (evravan). Not the real host. */
package evravan;

/**
 * A plug-in command that the host lists in the Tools menu of each window.
 */
public interface ModellingTool
{
	/** The menu item's text. */
	public String getName();

	public void commandSelected(LayoutWindow window);
}
