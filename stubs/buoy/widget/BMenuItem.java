/* Stand-in for the Buoy UI toolkit's BMenuItem (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import buoy.event.CommandEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JMenuItem;

/**
 * A menu item; it fires CommandEvent when chosen.
 */
public class BMenuItem extends Widget {

    public BMenuItem( String text ) {
        component = new JMenuItem( text );
        ((JMenuItem) component).addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                dispatchEvent( new CommandEvent( BMenuItem.this ) );
            }
        } );
    }
}
