/* Stand-in for the Buoy UI toolkit's BTextField (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import javax.swing.JTextField;

/**
 * A one-line text entry field.
 */
public class BTextField extends Widget {

    public BTextField( String text, int columns ) {
        component = new JTextField( text, columns );
    }

    public String getText() {
        return ((JTextField) component).getText();
    }

    public void setText( String text ) {
        ((JTextField) component).setText( text );
    }
}
