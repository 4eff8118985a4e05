/* Stand-in for the Buoy UI toolkit's BMenu (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu of items.
 */
public class BMenu extends WidgetContainer {

    public BMenu( String text ) {
        component = new JMenu( text );
    }

    public void add( BMenuItem item ) {
        ((JMenu) component).add( (JMenuItem) item.component );
        item.parent = this;
    }
}
