/* Stand-in for the Buoy UI toolkit's BorderContainer (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import java.awt.BorderLayout;
import javax.swing.JPanel;

/**
 * A container placing widgets at its edges and centre (a BorderLayout).
 */
public class BorderContainer extends WidgetContainer {
    public static final Position NORTH = new Position( BorderLayout.NORTH );
    public static final Position SOUTH = new Position( BorderLayout.SOUTH );
    public static final Position EAST = new Position( BorderLayout.EAST );
    public static final Position WEST = new Position( BorderLayout.WEST );
    public static final Position CENTER = new Position( BorderLayout.CENTER );

    /** A place in the container. */
    public static class Position {
        protected final String where;		// BorderLayout constraint

        protected Position( String where ) {
            this.where = where;
        }
    }

    public BorderContainer() {
        component = new JPanel( new BorderLayout() );
    }

    public void add( Widget widget, Position position ) {
        addChild( widget, position.where );
    }
}
