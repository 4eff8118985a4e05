/* Stand-in for the Buoy docking extension's DragManager (buoyx.docking), over Swing. Not the real library. */
package buoyx.docking;

import buoy.widget.BFrame;
import buoy.widget.WindowWidget;

import java.awt.Window;
import javax.swing.JDialog;

/**
 * Holds the floating window that dockable widgets are placed in when not docked.
 */
public class DragManager {

    /**
     * A floating window holding one DockingContainer. The parent frame may be null.
     */
    public static class DetachedDockingContainer extends WindowWidget {

        public DetachedDockingContainer( BFrame parent ) {
            super( new JDialog( parent == null ? null : (Window) parent.getComponent() ) );
            setContent( new DockingContainer() );
        }

        public DockingContainer getDockingContainer() {
            return (DockingContainer) getContent();
        }
    }
}
