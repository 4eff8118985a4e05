/* Stand-in for the Buoy UI toolkit's BLabel (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import javax.swing.JLabel;

/**
 * A line of text.
 */
public class BLabel extends Widget {

    public BLabel( String text ) {
        component = new JLabel( text );
    }

    public void setText( String text ) {
        ((JLabel) component).setText( text );
    }

    public String getText() {
        return ((JLabel) component).getText();
    }
}
