/* Stand-in for the Buoy UI toolkit's FormContainer (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import java.awt.GridBagLayout;
import javax.swing.JPanel;

/**
 * A grid of cells with column and row weights (a GridBagLayout).
 */
public class FormContainer extends WidgetContainer {
    protected double[] colWeights;
    protected double[] rowWeights;
    protected LayoutInfo defaultLayout = new LayoutInfo( LayoutInfo.CENTER, LayoutInfo.NONE, null, null );

    public FormContainer( double[] colWeights, double[] rowWeights ) {
        this.colWeights = colWeights;
        this.rowWeights = rowWeights;
        component = new JPanel( new GridBagLayout() );
    }

    public void setDefaultLayout( LayoutInfo layout ) {
        defaultLayout = layout;
    }

    public void add( Widget widget, int col, int row ) {
        add( widget, col, row, 1, 1 );
    }

    public void add( Widget widget, int col, int row, int width, int height ) {
        addChild( widget, defaultLayout.constraints( col, row, width, height, colWeights[col], rowWeights[row] ) );
    }
}
