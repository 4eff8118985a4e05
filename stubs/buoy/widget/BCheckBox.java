/* Stand-in for the Buoy UI toolkit's BCheckBox (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import javax.swing.JCheckBox;

/**
 * A check box with a label.
 */
public class BCheckBox extends Widget {

    public BCheckBox( String text, boolean state ) {
        component = new JCheckBox( text, state );
    }

    public boolean getState() {
        return ((JCheckBox) component).isSelected();
    }

    public void setState( boolean state ) {
        ((JCheckBox) component).setSelected( state );
    }
}
