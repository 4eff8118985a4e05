/* Stand-in for the Buoy UI toolkit's BFrame (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * A top-level frame window with an optional menu bar.
 */
public class BFrame extends WindowWidget {

    public BFrame() {
        this( "" );
    }

    public BFrame( String title ) {
        super( new JFrame( title ) );
    }

    public void setMenuBar( BMenuBar bar ) {
        ((JFrame) component).setJMenuBar( (JMenuBar) bar.component );
        bar.parent = this;
    }
}
