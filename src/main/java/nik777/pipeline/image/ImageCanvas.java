package nik777.pipeline.image;

import buoy.event.RepaintEvent;
import buoy.event.ValueChangedEvent;
import buoy.widget.CustomWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

/**
 *  A widget showing an ARGB image as it is drawn pixel by pixel, scaled to fit the widget.
 *  A view larger than the buffer size allows is stored at a reduced resolution.
 *  Fires ValueChangedEvent when its info (scale and size) changes.
 */

public class ImageCanvas extends CustomWidget {
    /**
     * The band masks are in red, green, blue, alpha order, which is the order of
     * ColorModel.getRGBdefault().
     */
    protected static final int[] MASKS = { 0xFF0000, 0xFF00, 0xFF, 0xFF000000 };

    protected int dispWidth, dispHeight;	// display size
    protected int viewWidth, viewHeight;	// size of the view being rendered
    protected int imgWidth, imgHeight;	// size of the image buffer
    protected int step = 1;			// view pixels per buffer pixel, each way
    protected int bufferSize = Integer.MAX_VALUE;	// max bytes in the image buffer
    protected int[] pixels;			// ARGB image buffer
    protected BufferedImage image;		// image over pixels
    protected String lastInfo;		// info as last announced

    public ImageCanvas( int w, int h ) {
        this( w, h, null );
    }

    /**
     *  The given ARGB array (w by h, may be null) backs the image until a view needs more.
     */
    public ImageCanvas( int w, int h, int[] pixels ) {
        dispWidth = viewWidth = w;
        dispHeight = viewHeight = h;
        setPreferredSize( new Dimension( w, h ) );
        this.pixels = pixels;
        if( pixels != null ) makeImage( w, h );
        // The method is linked by its name, so renaming paint breaks the link.
        addEventLink( RepaintEvent.class, this, "paint" );
    }

    /**
     *  Sets the part of the image being rendered and sizes the buffer for it: the
     *  resolution is divided by the smallest step that keeps it within the buffer size.
     */
    public void setView( int col, int row, int width, int height ) {
        viewWidth = width;
        viewHeight = height;
        step = 1;
        // 4 bytes per pixel, with sizes rounded up. For example, 4000x3000 with 16000000 bytes:
        // step 1 needs 48000000, step 2 needs 12000000. The loop stops when one buffer pixel
        // covers the whole view.
        while( 4L * ((width + step - 1) / step) * ((height + step - 1) / step) > bufferSize
               && (width > step || height > step) ) step++;

        int w = (width + step - 1) / step, h = (height + step - 1) / step;
        // A buffer that is large enough is reused; makeImage uses only its first w*h entries.
        if( pixels == null || pixels.length < w * h ) pixels = new int[w * h];
        makeImage( w, h );
        checkInfo();
    }

    /** Caps the memory of the image buffer, from the next view on. */
    public void setBufferSize( int bytes ) {
        bufferSize = bytes;
    }

    /** Sets a pixel of the view; components are clamped to 0..255. */
    public void draw( int x, int y, int a, int r, int g, int b ) {
        // Clamping keeps each component within its own 8 bits of the packed value.
        draw( x, y, clamp( a ) << 24 | clamp( r ) << 16 | clamp( g ) << 8 | clamp( b ) );
    }

    /** Sets a pixel of the view to an ARGB value. Pixels outside the view are ignored. */
    public void draw( int x, int y, int argb ) {
        // With step 2, four view pixels share one buffer pixel, and the last one drawn wins.
        x /= step;
        y /= step;
        if( x < 0 || y < 0 || x >= imgWidth || y >= imgHeight ) return;
        pixels[y * imgWidth + x] = argb;
    }

    /** The image is finished: shows it in full. */
    public void complete() {
        checkInfo();
        repaint();
    }

    /** Fits the display to the widget's new size. */
    public void resize() {
        checkInfo();
        repaint();
    }

    /** Display scale and view size, e.g. " 50% 800x600", with " 1/2" when stored reduced. */
    public String getInfo() {
        return String.format( "%3d%% %dx%d", Math.round( scale() * 100 ), viewWidth, viewHeight )
               + (step > 1 ? " 1/" + step : "");
    }

    //-----------------------------------------------------------------

    protected static int clamp( int v ) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Builds the image over the first w*h entries of pixels. */
    protected void makeImage( int w, int h ) {
        imgWidth = w;
        imgHeight = h;
        // The image reads pixels directly, so drawn pixels show at the next repaint.
        image = new BufferedImage( ColorModel.getRGBdefault(),
                    Raster.createPackedRaster( new DataBufferInt( pixels, w * h ), w, h, w, MASKS, null ), false, null );
    }

    /** The factor that fits the view into the widget (or the display size, before layout). */
    protected double scale() {
        Rectangle r = getBounds();
        // The bounds are 0 before layout, so the display size stands in.
        int w = r.width > 0 ? r.width : dispWidth, h = r.height > 0 ? r.height : dispHeight;
        // A scale above 1 enlarges the view.
        return Math.min( (double) w / viewWidth, (double) h / viewHeight );
    }

    /** Fires ValueChangedEvent if the info differs from the one last announced. */
    protected void checkInfo() {
        String info = getInfo();
        // An unchanged info fires no event, even after a resize.
        if( info.equals( lastInfo ) ) return;
        lastInfo = info;
        dispatchEvent( new ValueChangedEvent( this ) );
    }

    private void paint( RepaintEvent ev ) {
        Graphics2D g = ev.getGraphics();
        Rectangle r = getBounds();
        g.setColor( Color.gray );
        g.fillRect( 0, 0, r.width, r.height );
        if( image == null ) return;
        double s = scale();
        // The scaled view is centred, and the gray fill shows around it.
        int w = (int) (viewWidth * s), h = (int) (viewHeight * s);
        g.drawImage( image, (r.width - w) / 2, (r.height - h) / 2, w, h, null );
    }
}
