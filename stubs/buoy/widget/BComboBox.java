/* Stand-in for the Buoy UI toolkit's BComboBox (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import javax.swing.JComboBox;

/**
 * A drop-down list of choices.
 */
public class BComboBox extends Widget {

    public BComboBox( Object[] contents ) {
        component = new JComboBox( contents );
    }

    public int getSelectedIndex() {
        return ((JComboBox) component).getSelectedIndex();
    }

    public void setSelectedIndex( int index ) {
        ((JComboBox) component).setSelectedIndex( index );
    }

    public Object getSelectedValue() {
        return ((JComboBox) component).getSelectedItem();
    }
}
