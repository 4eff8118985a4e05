/* Stand-in for the host program's DefaultDockableWidget (evravan.ui). Not the real host. */
package evravan.ui;

import buoy.widget.Widget;

import buoyx.docking.DockableWidget;

/**
 * The host's plain dockable panel.
 */
public class DefaultDockableWidget extends DockableWidget
{
	public DefaultDockableWidget(Widget content, String label)
	{super(content, label);
	}
}
