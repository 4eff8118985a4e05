/* Stand-in for the Buoy docking extension's DockableWidget (buoyx.docking), over Swing. Not the real library. */
package buoyx.docking;

import buoy.widget.Widget;
import buoy.widget.WidgetContainer;

import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A labelled panel holding one content widget, which can sit in a DockingContainer.
 */
public class DockableWidget extends WidgetContainer {
    protected Widget content;
    protected JLabel title;		// shows the label

    public DockableWidget( Widget content, String label ) {
        component = new JPanel( new BorderLayout() );
        title = new JLabel( label );
        pane().add( title, BorderLayout.NORTH );
        this.content = content;
        addChild( content, BorderLayout.CENTER );
    }

    public void setLabel( String label ) {
        title.setText( label );
    }

    public String getLabel() {
        return title.getText();
    }

    public Widget getContent() {
        return content;
    }

    public void remove( Widget child ) {
        super.remove( child );
        if( child == content ) content = null;
    }

    /** Detaches the content. */
    public void removeAll() {
        if( content != null ) remove( content );
    }
}
