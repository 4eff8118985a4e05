/*
 * Runs a whole 8×6 render with RenderManager. It then checks the monitor canvas against the TIFF
 * the render wrote, along with the status text and the delete button. A second test covers the
 * labels for pixel counts. user.home is pointed at the temporary folder for the render and
 * restored afterwards, together with the preset dialog answer.
 */
package nik777.aoi.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import evravan.Scene;
import evravan.math.CoordinateSystem;
import evravan.math.Vec3;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.raytracer.AdvancedRaytracer;
import evravan.ui.Translate;

import buoy.event.CommandEvent;
import buoy.widget.BStandardDialog;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Renders a small still with the preview monitor on, through RenderManager.startRender.
 */
public class MonitorTest {
    static final int W = 8, H = 6;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when the test object is built, before the test changes it.
     */
    String home = System.getProperty( "user.home" );

    @After
    public void reset() {
        BStandardDialog.presetAnswer( null );
        System.setProperty( "user.home", home );
    }

    @Test
    public void monitorShowsRenderAndDeletesFile() throws Exception {
        System.setProperty( "user.home", tmp.getRoot().getPath() );

        Scene scene = new Scene();
        ObjectInfo camera = new ObjectInfo( new SceneCamera(),
                new CoordinateSystem( new Vec3( 0, 0, 0 ), new Vec3( 0, 0, 1 ), new Vec3( 0, 1, 0 ) ), "Camera" );
        scene.addObject( camera );

        RenderParams params = new RenderParams();
        params.theScene = scene;
        params.cameraInfo = camera;
        params.currentRenderer = new AdvancedRaytracer();
        params.filePath = tmp.getRoot().getPath();
        params.fileName = "monitor.tif";
        // The preview size equals the output size, so the canvas holds the image at full
        // resolution.
        params.width = params.preWidth = W;
        params.height = params.preHeight = H;

        final RenderManager rm = new RenderManager();
        rm.startRender( params );
        // Polls for up to 200 × 50 ms = 10 seconds.
        for( int i = 0; i < 200 && rm.isBusy(); i++ ) Thread.sleep( 50 );
        assertFalse( rm.isBusy() );

        // The canvas, painted at its display size, shows the pixels written to the file.
        File file = new File( tmp.getRoot(), "monitor.tif" );
        BufferedImage written = ImageIO.read( file );
        final BufferedImage shown = new BufferedImage( W, H, BufferedImage.TYPE_INT_ARGB );
        // The component is sized and painted on the Swing event thread; at 8×6 the canvas scale is
        // 1 and the image is drawn from 0,0, so painted pixels can match the file pixel for pixel.
        SwingUtilities.invokeAndWait( new Runnable() { public void run() {
            Component c = rm.canvas.getComponent();
            c.setSize( W, H );
            c.paint( shown.createGraphics() );
        }});
        for( int y = 0; y < H; y++ )
            for( int x = 0; x < W; x++ )
                assertEquals( "pixel " + x + "," + y, written.getRGB( x, y ), shown.getRGB( x, y ) );

        // After the render, the status shows the translated done text and the delete button is
        // shown.
        assertEquals( Translate.text( "AdvancedRendering:done" ), rm.status.getText() );
        assertTrue( rm.deleteButton.isVisible() );

        // Delete, confirmed with "Yes", removes the output file.
        BStandardDialog.presetAnswer( new Integer( 0 ) );
        // Dispatching the command event runs the delete action without a real click.
        rm.deleteButton.dispatchEvent( new CommandEvent( rm.deleteButton ) );
        assertFalse( file.exists() );
    }

    @Test
    public void pixelCountsNeedMoreThanAThousandForEachUnit() {
        RenderManager rm = new RenderManager();
        // Up to 1000 the count is written out in full; above it the unit changes, and 2,500,000
        // becomes 2M, so the fraction is dropped rather than rounded.
        assertEquals( "1000", rm.scale( 1000 ) );
        assertEquals( "1k", rm.scale( 1001 ) );
        assertEquals( "2M", rm.scale( 2500000 ) );
    }
}
