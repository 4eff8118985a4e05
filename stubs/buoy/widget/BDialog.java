/* Stand-in for the Buoy UI toolkit's BDialog (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import java.awt.Dialog;
import java.awt.Window;
import javax.swing.JDialog;

/**
 * A dialog window, modal or not. The parent may be null.
 */
public class BDialog extends WindowWidget {

    public BDialog( WindowWidget parent, String title, boolean modal ) {
        super( new JDialog( parent == null ? null : (Window) parent.component, title,
                            modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS ) );
    }
}
