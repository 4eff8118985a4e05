/* Stand-in for the Buoy UI toolkit's BButton (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import buoy.event.CommandEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JButton;

/**
 * A push button; it fires CommandEvent when clicked.
 */
public class BButton extends Widget {

    public BButton( String text ) {
        component = new JButton( text );
        ((JButton) component).addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                dispatchEvent( new CommandEvent( BButton.this ) );
            }
        } );
    }

    public void setText( String text ) {
        ((JButton) component).setText( text );
    }

    public String getText() {
        return ((JButton) component).getText();
    }
}
