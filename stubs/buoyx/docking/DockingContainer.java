/* Stand-in for the Buoy docking extension's DockingContainer (buoyx.docking), over Swing. Not the real library. */
package buoyx.docking;

import buoy.widget.WidgetContainer;

import java.awt.GridLayout;
import javax.swing.JPanel;

/**
 * A container stacking dockable widgets; it becomes their parent.
 */
public class DockingContainer extends WidgetContainer {

    public DockingContainer() {
        component = new JPanel( new GridLayout( 0, 1 ) );
    }

    public void addDockableWidget( DockableWidget widget ) {
        addChild( widget, null );
    }
}
