/* Stand-in for the Buoy UI toolkit's CommandEvent (buoy.event), over Swing. Not the real library. */
package buoy.event;

import buoy.widget.Widget;

/**
 * Sent when a button or menu item was clicked.
 */
public class CommandEvent {
    protected Widget widget;

    public CommandEvent( Widget source ) {
        widget = source;
    }

    public Widget getWidget() {
        return widget;
    }
}
