/* Stand-in for the Buoy UI toolkit's CustomWidget (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import buoy.event.RepaintEvent;

import java.awt.Graphics;
import java.awt.Graphics2D;
import javax.swing.JPanel;

/**
 * A blank widget whose owner draws it: it fires RepaintEvent each time Swing paints it.
 */
public class CustomWidget extends Widget {

    public CustomWidget() {
        component = new JPanel() {
            protected void paintComponent( Graphics g ) {
                super.paintComponent( g );
                CustomWidget.this.dispatchEvent( new RepaintEvent( CustomWidget.this, (Graphics2D) g ) );
            }
        };
    }
}
