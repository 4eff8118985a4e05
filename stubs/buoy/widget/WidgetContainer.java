/* Stand-in for the Buoy UI toolkit's WidgetContainer (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import java.awt.Container;
import javax.swing.RootPaneContainer;

/**
 * A widget holding other widgets; it becomes their parent.
 */
public abstract class WidgetContainer extends Widget {

    /** The Swing container the children's components go in. */
    protected Container pane() {
        if( component instanceof RootPaneContainer ) return ((RootPaneContainer) component).getContentPane();
        return (Container) component;
    }

    /** Puts a child in with the given Swing layout constraints and becomes its parent. */
    protected void addChild( Widget child, Object constraints ) {
        if( child.parent != null && child.parent != this ) child.parent.remove( child );
        pane().add( child.component, constraints );
        child.parent = this;
        layoutChildren();
    }

    public void remove( Widget child ) {
        pane().remove( child.component );
        if( child.parent == this ) child.parent = null;
        layoutChildren();
    }

    public void layoutChildren() {
        pane().revalidate();
        pane().repaint();
    }
}
