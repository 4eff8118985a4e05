package nik777.pipeline.image;

import buoy.widget.BorderContainer;

/**
 *  A container for an ImageCanvas and the widgets that describe it.
 */

public class ImageViewer extends BorderContainer {
    protected ImageCanvas canvas;

    /** Places the canvas, replacing any earlier one. */
    public void setCanvas( ImageCanvas canvas, BorderContainer.Position position ) {
        // Only one canvas is held at a time, so the previous one is removed before the new one is
        // added.
        if( this.canvas != null ) remove( this.canvas );
        this.canvas = canvas;
        add( canvas, position );
    }
}
