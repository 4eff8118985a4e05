/* Stand-in for the host program's UIUtilities (evravan.ui). Not the real host. */
package evravan.ui;

import buoy.widget.WindowWidget;

import java.awt.Window;

/**
 * Helpers for laying out windows.
 */
public class UIUtilities
{
	/** Places dlg at the centre of parent, or of the screen when parent is null. */
	public static void centerDialog(WindowWidget dlg, WindowWidget parent)
	{((Window) dlg.getComponent()).setLocationRelativeTo((parent == null) ? null : parent.getComponent());
	}
}
