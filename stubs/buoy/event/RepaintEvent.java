/* Stand-in for the Buoy UI toolkit's RepaintEvent (buoy.event), over Swing. Not the real library. */
package buoy.event;

import buoy.widget.Widget;

import java.awt.Graphics2D;

/**
 * Sent when a CustomWidget is painted; carries the graphics to paint with.
 */
public class RepaintEvent {
    protected Widget widget;
    protected Graphics2D graphics;

    public RepaintEvent( Widget source, Graphics2D g ) {
        widget = source;
        graphics = g;
    }

    public Widget getWidget() {
        return widget;
    }

    public Graphics2D getGraphics() {
        return graphics;
    }
}
