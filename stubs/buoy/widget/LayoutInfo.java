/* Stand-in for the Buoy UI toolkit's LayoutInfo (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * How a widget sits in its cell: alignment, fill, insets and padding.
 */
public class LayoutInfo {
    public static final Alignment CENTER = new Alignment( GridBagConstraints.CENTER );
    public static final Alignment WEST = new Alignment( GridBagConstraints.WEST );
    public static final Alignment EAST = new Alignment( GridBagConstraints.EAST );

    public static final FillType NONE = new FillType( GridBagConstraints.NONE );
    public static final FillType HORIZONTAL = new FillType( GridBagConstraints.HORIZONTAL );
    public static final FillType BOTH = new FillType( GridBagConstraints.BOTH );

    protected Alignment align;
    protected FillType fill;
    protected Insets insets;
    protected Dimension padding;

    /** Where a widget sits in its cell. */
    public static class Alignment {
        protected final int anchor;		// GridBagConstraints anchor

        protected Alignment( int anchor ) {
            this.anchor = anchor;
        }
    }

    /** Which ways a widget stretches to fill its cell. */
    public static class FillType {
        protected final int fill;		// GridBagConstraints fill

        protected FillType( int fill ) {
            this.fill = fill;
        }
    }

    /** The insets and padding may be null (none). */
    public LayoutInfo( Alignment align, FillType fill, Insets insets, Dimension padding ) {
        this.align = align;
        this.fill = fill;
        this.insets = insets;
        this.padding = padding;
    }

    /** The grid-bag constraints for a cell. */
    GridBagConstraints constraints( int col, int row, int width, int height, double wx, double wy ) {
        return new GridBagConstraints( col, row, width, height, wx, wy, align.anchor, fill.fill,
                    insets == null ? new Insets( 0, 0, 0, 0 ) : insets,
                    padding == null ? 0 : padding.width, padding == null ? 0 : padding.height );
    }
}
