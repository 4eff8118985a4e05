/* Stand-in for the Buoy UI toolkit's WindowResizedEvent (buoy.event), over Swing. Not the real library. */
package buoy.event;

import buoy.widget.Widget;

/**
 * Sent when a window was resized.
 */
public class WindowResizedEvent {
    protected Widget widget;

    public WindowResizedEvent( Widget source ) {
        widget = source;
    }

    public Widget getWidget() {
        return widget;
    }
}
