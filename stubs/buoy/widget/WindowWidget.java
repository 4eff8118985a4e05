/* Stand-in for the Buoy UI toolkit's WindowWidget (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import buoy.event.WindowResizedEvent;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * A top-level window holding one content widget. It fires WindowResizedEvent when resized.
 */
public class WindowWidget extends WidgetContainer {
    protected Widget content;

    protected WindowWidget( Window window ) {
        component = window;
        window.addComponentListener( new ComponentAdapter() {
            public void componentResized( ComponentEvent e ) {
                dispatchEvent( new WindowResizedEvent( WindowWidget.this ) );
            }
        } );
    }

    public void setContent( Widget widget ) {
        if( content != null ) remove( content );
        content = widget;
        addChild( widget, BorderLayout.CENTER );
    }

    public Widget getContent() {
        return content;
    }

    public void remove( Widget child ) {
        super.remove( child );
        if( child == content ) content = null;
    }

    public void pack() {
        ((Window) component).pack();
    }

    public void dispose() {
        ((Window) component).dispose();
    }

    public void setTitle( String title ) {
        if( component instanceof Frame ) ((Frame) component).setTitle( title );
        else ((Dialog) component).setTitle( title );
    }

    public String getTitle() {
        if( component instanceof Frame ) return ((Frame) component).getTitle();
        return ((Dialog) component).getTitle();
    }
}
