/* Stand-in for the Buoy UI toolkit's ValueChangedEvent (buoy.event), over Swing. Not the real library. */
package buoy.event;

import buoy.widget.Widget;

/**
 * Sent when a widget's value changed.
 */
public class ValueChangedEvent {
    protected Widget widget;

    public ValueChangedEvent( Widget source ) {
        widget = source;
    }

    public Widget getWidget() {
        return widget;
    }
}
