/* Stand-in for the Buoy UI toolkit's BMenuBar (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import javax.swing.JMenuBar;

/**
 * A window's menu bar.
 */
public class BMenuBar extends WidgetContainer {

    public BMenuBar() {
        component = new JMenuBar();
    }

    public void add( BMenu menu ) {
        addChild( menu, null );
    }
}
