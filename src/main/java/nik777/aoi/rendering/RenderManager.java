package nik777.aoi.rendering;

import evravan.EvraVan;
import evravan.Camera;
import evravan.PluginRegistry;
import evravan.Scene;
import evravan.math.CoordinateSystem;
import evravan.math.Mat4;
import evravan.math.Vec3;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.ui.DefaultDockableWidget;
import evravan.ui.Translate;
import evravan.ui.UIUtilities;

import buoy.event.ValueChangedEvent;
import buoy.event.WindowResizedEvent;
import buoy.widget.BButton;
import buoy.widget.BDialog;
import buoy.widget.BFrame;
import buoy.widget.BLabel;
import buoy.widget.BStandardDialog;
import buoy.widget.BorderContainer;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.Widget;

import buoyx.docking.DockableWidget;
import buoyx.docking.DockingContainer;
import buoyx.docking.DragManager;

import java.awt.Insets;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;

import nik777.aoi.rendering.pipeline.HDREncoder;
import nik777.aoi.rendering.pipeline.PixelAverager;
import nik777.aoi.rendering.pipeline.PixelEncoder;
import nik777.aoi.rendering.pipeline.PixelProcessor;
import nik777.aoi.rendering.pipeline.PixelViewer;
import nik777.aoi.rendering.pipeline.TIFF16Encoder;
import nik777.aoi.rendering.pipeline.TIFFEncoder;
import nik777.pipeline.Pipeline;
import nik777.pipeline.image.ImageCanvas;
import nik777.pipeline.image.ImageViewer;
import nik777.sourceforge.logging.Log;

/**
 *  The RenderManager controlls initialization, setup and running
 *  of a high-level 2D pipeline for rendering a 3D scene.
 */

public class RenderManager {
    protected BFrame theWindow;		// parent window
    protected Scene theScene;		// full scene as passed by AOI
    protected Scene renderScene;		// scene given to renderer
    protected Camera cam;			// camera for renderer
    protected ObjectInfo cameraInfo;	// camera object for renderer
    protected Thread thread = null;	// rendering thread
    protected Pipeline pipeline;		// pixel pipeline

    protected File ofile = null;				// output image
    protected AdvancedRenderer currentRenderer;	// current Renderer
    protected int currentCamera = 0;			// index of camera to render

    protected int width = 400;			// default image width
    protected int height = 300;			// default image heigth
    protected int fps = 30;				// movie frames per second
    protected int subimages = 1;			// number of subimages per frame
    protected int startNumber = 1;	// starting point for frame numbering
    protected int totalTasks = 1;		// number of parallel tasks
    protected int taskID = 0;			// task # out of totalTasks
    protected int taskCount = 0;			// task count per invocation
    protected int task;				// used to get actual frame number
    protected int currFrame;			// current frame to render
    protected int maxFrame;			// maximum frame to render

    protected int preWidth = 400;		// display width of preview
    protected int preHeight = 300;		// display height of preview
    protected int monBuffer = 5;		// preview buffer size (megabytes)
    protected int refresh = 0;		// preview refresh interval in seconds

    protected double startTime = 0;		// start time for movie in seconds
    protected double endTime = 1;		// end time for movie in seconds
    protected double sceneTime;		// starting scene time (restored on cancel)
    protected boolean preview;		// image preview?
    protected boolean movie;			// movie rendering?
    protected boolean downSample;		// downsample out of core images?
    protected boolean premultiply;		// premultiply alpha?
    protected boolean previewBlur;		// blur alpha of preview image?
    protected boolean blurImmediate;	// blur alpha of image immediately?
    protected boolean concurrent;		// copy scene and render in parallel?
    protected boolean sidebar;		// display preview in a sidebar?
    protected boolean zoom;			// true = 'zoomed' version of main render

    protected boolean teamRender = false;	// use multiple computers for render?

    protected String renderer;		// renderer to use
    protected String filePath;		// output image
    protected String fileName;		// output image name
    protected String fileType;		// output image file type
    protected String cachePath;		// for out of core images

    protected String colourSpaceName;	// how to interpet output PixelValue?
    protected Map streams;		// extra streams to send through pipe

    protected DockableWidget panel;	// docking panel for Preview Monitor
    protected BDialog dlg = null;		// monitor dialog

    protected FormContainer content;	// content of panel
    protected ImageCanvas canvas;		// canvas containing image
    protected ImageViewer viewer;		// ImageViewer containing canvas

    protected BLabel status;		// current status
    protected BLabel time;		// elapsed time
    protected BLabel total;		// total pixels computed
    protected BLabel info;		// size, etc of image
    protected BButton closeButton;		// Done button
    protected BButton saveButton;		// Save button
    protected BButton deleteButton;	// Delete button

    protected int unit;

    protected int density;		// for converting between units

    protected int type;			// pixel type current being rendered
    protected int elems;			// type of sample being rendered (red, green, blue...)
    protected int comps;			// number of samples per pixel
    protected int subindex;		// used to index sub-frame timing
    protected int[] pixel;		// pixel buffer
    protected int padcount;		// number of digits in anim frame number
    protected int bleed;			// handles anti-aliasing at edges of tiles

    protected int shutter;		// shutter rate as fraction of FPS

    protected float xfrac;		// scales image to preview monitor
    protected float yfrac;
    protected float downMax;		// max area to store as out-of-core memory
    protected float blurRatio;		// amount of blur in preview image
    protected float tilex, tiley;	// x & y offsets for tiled rendering

    protected long rendStart;		// start of rendering
    protected long now;				// time of last update
    protected long nextUpdate;		// scheduled time of next update

    protected static final Vec3 XDIR = Vec3.vx();
    protected static final Vec3 YDIR = Vec3.vy();
    protected static final String descr = " rendered with AdvancedRenderer (Art of Illusion v" + EvraVan.getVersion() + ")";
    protected static final String[] YESNO = new String[] { Translate.text("Yes"), Translate.text("AdvancedRendering:No") };

    protected final Object[] args = new Object[3];	// arguments for notifying a Value object

    protected static final HashMap running = new HashMap();	// manager of each renderer's latest render

    /**
     * Builds a manager holding only the parent window and scene; all render settings arrive later
     * through startRender.
     */
    public static RenderManager of( BFrame parent, Scene scene ) {
        RenderManager result = new RenderManager();
        result.theWindow = parent;
        result.theScene = scene;
        return result;
    }

    //-----------------------------------------------------------------

    public void run() {

        // A recorded thread means a render is in progress, so only a warning is shown.
        if( thread != null ) {  // already rendering?
            new BStandardDialog( Translate.text("AdvancedRendering:rendererRunning")
                ,Translate.text("AdvancedRendering:Renderer is currently running")
                ,BStandardDialog.WARNING
                ).showMessageDialog( theWindow );
            return;
        }

    }

    /** Queries if there is a running renderer
     */

    public boolean isBusy() {
        return (thread != null);
    }

    /**
     *  Cancel rendering operation
     */

    public void cancel() {

        // The recorded thread is the one that called startRender, so that caller is interrupted.
        // This method is also the pipeline's "Pipeline.Abort" handler.
        if( thread != null )
            thread.interrupt();

        // Cleared even when no thread was recorded, so isBusy reports false afterwards.
        thread = null;

    }

    /**
     * Set current elapsed time
     */

    public void updateTime() {

        // Whole seconds since rendStart. 3725 s gives h=1, m=2, s=5, shown as "1:02:05"; 65 s
        // gives "1:05".
        long t = (System.currentTimeMillis() - rendStart) / 1000;
        int h = (int)t / 3600;
        int m = (int)(t % 3600) / 60;
        int s = (int)(t % 60);

        if( h > 0 ) {

            time.setText( Translate.text("AdvancedRendering:time") + ": "
                            + h + (m < 10 ? ":0" : ":") + m + (s < 10 ? ":0" : ":") + s );
        } else {
            time.setText( Translate.text("AdvancedRendering:time") + ": "
                            + m + (s < 10 ? ":0" : ":") + s );
        }

    }

    /**
     * Update # of pixels completed
     */

    public void updateTotal() {
        long tot = 0;
        // Without a pipeline the count shows as zero.
        if( pipeline != null ) tot = pipeline.getLongParam( "Pixel.Channel.Master", "Pixel.Total" );

        // Integer percentage, truncated. 60000 of 400x300 pixels gives 50%. Width and height must
        // be nonzero here.
        total.setText( Translate.text("AdvancedRendering:pixels") + ": " + scale(tot)
                            + "/" + scale(width*height)
                            + " ( " + (tot*100/width/height) + "% )"
                     );
    }

    /**
     *  Given a base num, return a suitably scaled string (e.g 100k, 2M).
     */

    protected String scale( long num ) {

        String unit = "";

        // Each step needs strictly more than 1000, so 1000 stays "1000" and 1001 becomes "1k".
        // 2500000 gives 2500k and then "2M", truncated. Values past T keep the T unit.
        if( num > 1000 ) {  unit = "k";  num /= 1000; }
        if( num > 1000 ) {  unit = "M";  num /= 1000; }
        if( num > 1000 ) {  unit = "G";  num /= 1000; }
        if( num > 1000 ) {  unit = "T";  num /= 1000; }

        return new String( num + unit );
    }

    /**
     *  Invoked as pixels complete to update both the time and
     *  pixel count values.
     */

    public void update() {

        // Nothing to refresh until layoutPanel has built the monitor.
        if( content == null ) return;

        // With refresh > 0, repaints are limited to one per interval; refresh = 2 skips calls for
        // 2000 ms after each repaint. With refresh = 0 every call repaints.
        if( refresh > 0 ) {
            now = System.currentTimeMillis();
            if( now < nextUpdate ) return;
            nextUpdate = now + (refresh * 1000);
        }

        if( canvas != null ) canvas.repaint();

        updateTotal();
        updateTime();
    }

    /**
     * Invoked when render complete.
     */

    public void done() {

        if( content != null ) {

            updateTime();			// get final count
            if( canvas != null ) canvas.repaint();
            updateTotal();
        }

        // With motion blur, each frame is rendered subimages times. The frame number advances only
        // after the last subimage.
        if( movie && subimages > 1 ) {  // handle subimages

            subindex++;  // next iteration
            if( subindex >= subimages ) {  // done with all subimages in frame
                subindex = 0;
                currFrame++;
                // For team renders, each task renders taskCount consecutive frames and then skips
                // the frames of the other tasks. With totalTasks=4 and taskCount=2, starting at 0,
                // it renders 0,1,4,5,8,9...
                if( totalTasks > 1 && ++task >= taskCount ) {
                    task = 0;
                    currFrame += totalTasks - taskCount;
                }
            }

        } else {  // next frame

            currFrame++;
            if( totalTasks > 1 && ++task >= taskCount ) {
                task = 0;
                currFrame += totalTasks - taskCount;
            }
        }

        // Each further frame is started from this handler, which is linked to "Pipeline.End".
        if( currFrame < maxFrame ) {
            try {
                render();
        } catch( IOException e ) {
                System.out.println("RenderManager.imageComplete: " + e );
                complete();
            }
            return;
        }

        // After the last frame the monitor is rearranged. The pixel total is dropped, info moves
        // to row 2 across both columns, and the Delete button takes info's old cell.
        if( content != null ) {  // no more frames // rendering sequence completed

            status.setText( Translate.text("AdvancedRendering:done") );
            closeButton.setText( Translate.text("AdvancedRendering:done") );

            if( total != null ) { total.setVisible(false); content.remove( total ); }
            content.remove( info );
            content.add( info,        0, 2,   2, 1 );
            content.add( deleteButton, 1, 1 );
            deleteButton.setVisible( true );
            showInfo();
            content.layoutChildren();

            // Clears the busy state so a new render can start.
            complete();
        }

    }


    //-----------------------------------------------------------------

    public void status( String msg ) {

        // A null message only refreshes the elapsed time and pixel count.
        if( msg != null ) {

            if( content != null )  {
                // During a movie, "Rendering" becomes a 1-based frame counter. currFrame 0 and
                // subindex 1 show "frame: 1.2 / maxFrame".
                if( movie && "Rendering".equals( msg ) ) {
                    if( subimages > 1 ) {
                        status.setText( Translate.text("AdvancedRendering:frame") + ": "
                                    + (currFrame + 1) + "." + (subindex + 1) + " / " + (maxFrame) );
                    } else {
                        status.setText( Translate.text("AdvancedRendering:frame") + ": "
                                    + ((currFrame + 1)) + " / " + maxFrame );
                    }
                } else {
                    status.setText( Translate.text( msg ) + "..." );
                }
                updateTime();
            }
        } else {
            updateTime();
            updateTotal();
        }

    }

    /**
     * Set the name in the panel or dialog when the filename is different
     */

    public void event( Pipeline.Event ev, String val ) {

        if( ev.getEvent().equals("Pixel.File.New") ) {

            ofile = new File( val );
            if( panel != null || dlg != null) {
                // Shows only the file name. A separator at index 0 or at the very end leaves the
                // value unchanged, so "/img.tif" stays as given.
                int cut = val.lastIndexOf( File.separatorChar );

                if( cut > 0 && cut < (val.length() - 1) ) val = val.substring( cut + 1 );

                if( dlg != null ) dlg.setTitle( val );
                if( panel != null ) {
                    panel.setLabel( val );
                    panel.repaint();
                }
            }

        }
    }

    //-----------------------------------------------------------------

    public void startRender( RenderParams params ) throws IOException {

        // Only one render per manager at a time.
        if( isBusy() )
            throw new IOException( "RenderManager.startRender: a render is already running" );

        // Nor on a renderer still drawing another render: the manager of that render shows the
        // warning through run(), and the render goes on untouched.
        if( params.currentRenderer.isRunning() ) {
            ((RenderManager) running.get( params.currentRenderer )).run();
            throw new IOException( "RenderManager.startRender: the renderer is running" );
        }
        running.put( params.currentRenderer, this );

        // store parameters

        theWindow    = params.parent;
        theScene     = params.theScene;

        rendStart   = System.currentTimeMillis();				// start of rendering
        // This thread is what cancel interrupts.
        thread      = Thread.currentThread();

        currentRenderer    		= params.currentRenderer;
        currentCamera 			= params.currentCamera;

        width       			= params.width;
        height      			= params.height;
        unit         			= params.unit;
        density      			= params.density;
        bleed        			= params.bleed;

        movie        			= params.movie;
        fps          			= params.fps;
        subimages    			= params.subimages;
        startTime    			= params.startTime;
        endTime      			= params.endTime;
        shutter      			= params.shutter;
        blurRatio    			= params.blurRatio;
        padcount     			= params.padcount;
        startNumber				= params.startNumber;

        teamRender 				= params.teamRender;
        if( teamRender ) {
            totalTasks  		= params.totalTasks;
            taskID      		= params.taskID;
            taskCount   		= params.taskCount;
        } else {
            // With totalTasks = 1 the team-render skipping in done never runs.
            totalTasks  		= 1;
            taskID      		= 0;
            taskCount   		= 0;
        }

        cameraInfo   			= params.cameraInfo;

        preview      			= params.preview;
        preWidth     			= params.preWidth;
        preHeight    			= params.preHeight;
        downSample   			= params.downSample;
        premultiply  			= params.premultiply;
        previewBlur  			= params.previewBlur;
        downMax      			= params.downMax;
        concurrent   			= params.concurrent;
        sidebar      			= params.sidebar;
        refresh      			= params.refresh;
        monBuffer    			= params.monBuffer;
        tilex				    = params.tilex;
        tiley				    = params.tiley;

        colourSpaceName			= params.colourSpaceName;
        filePath     			= params.filePath;
        fileName     			= params.fileName;
        fileType     			= params.fileType;
        streams      			= params.streams;

        // Float division keeps the fraction. A 400 px preview of an 800 px image gives 0.5.
        xfrac 					= (float) preWidth / width;
        yfrac 					= (float) preHeight / height;

        // A failure to build or show the monitor is only printed; rendering still proceeds through
        // setup.
        try {
            layoutPanel( theWindow );

            Log.log( 20, "Making monitor visible..." );

            if( panel != null || dlg != null ) {

                Log.log(10, "making dlg visible");

                // add content to dialog & open it

                if( dlg != null ) dlg.setVisible( true );

                // add content to panel & dock it

                if( panel != null ) {
                    // The panel opens in its own floating docking window, centred on the parent.
                    // Resize events are passed on to the panel.
                    DragManager.DetachedDockingContainer undocked = new DragManager.DetachedDockingContainer( theWindow );
                    undocked.getDockingContainer().addDockableWidget( panel );
                    undocked.addEventLink( WindowResizedEvent.class, panel, "dispatchEvent"  );
                    undocked.pack();
                    UIUtilities.centerDialog( undocked, theWindow );
                    undocked.setVisible( true );
                }
            }

        } catch( Exception e ) {
            System.out.println( "RenderManager: " + e );
            e.printStackTrace( System.out );
        }

        setup( params );

    }

    //-----------------------------------------------------------------

    public void setup( RenderParams params ) throws IOException {

        //-- clone scene and it's cameraInfo object if concurrent render requested

        if( concurrent ) {
            // The scene is copied by serialising it into a pipe on one thread and reading it back
            // on this one. Java piped streams are meant for two threads; writing and reading on a
            // single thread can block forever once the pipe buffer fills.
            PipedOutputStream pipe = new PipedOutputStream();
            final DataOutputStream copy = new DataOutputStream( pipe );
            final DataInputStream  src = new DataInputStream( new PipedInputStream( pipe ) );

            new Thread() { public void run() { try {
                theScene.writeToStream( copy );
                } catch( Exception e ) { System.out.println( "write thread: " + e); }
            }}.start();

            Thread.yield();

            // read in a copy of the scene.

            renderScene = new Scene( src, true );
            cameraInfo = null;

            ObjectInfo obj = null;
            int count = 0;
            // currentCamera counts SceneCamera objects only, in scene order. Index 1 selects the
            // second camera, whatever other objects lie between.
            for( int i = 0; i < renderScene.getNumObjects(); i++ ) {
                obj = renderScene.getObject( i );
                if( obj.object instanceof SceneCamera ) {
                    if( params.currentCamera == count++ ) {
                        cameraInfo = obj;
                        break;
                    }
                }
            }

            // Without the camera, setup stops before any pipeline is built, and the manager is free
            // again.
            if( cameraInfo == null ) {
                System.out.println( "RenderManager: could not find camera " + params.currentCamera + " in copied scene" );
                complete();
                return;
            }

        } else {  // not parallel scene copy

            // Rendering changes the time of the user's own scene. sceneTime keeps the starting
            // time so doCancel can restore it.
            renderScene = theScene;  // directly uses existing scene
        }

        //-- Create Camera for render

        cam = new Camera();
        cam.setSize( width, height );

        //-- configure the pipe

        pipeline = new Pipeline();

        // Handlers are bound by method name. status, cancel, event, update and done must keep
        // these names and signatures.
        pipeline.addEventHandler( "Pixel.Channel.Status", "Pixel.Status", this, "status" );
        pipeline.addEventHandler( "Pixel.Channel.Status", "Pipeline.Abort", this, "cancel" );

        pipeline.addEventHandler( "Pixel.Channel.Pixel", "Pixel.File.New", this, "event" );

        pipeline.setParam( "*", "Pixel.Comment", theScene.getName() + descr );


        String filespec = new File( filePath, fileName ).getAbsolutePath();
           // Inserts a frame-number pattern in MessageFormat syntax before the last dot of the
           // file name. "/out/scene.png" becomes "/out/scene-{0, number,0000}.png", so index 12
           // gives scene-0012.png. A file name without a dot gets the pattern at its end. Quotes and
           // braces in the path are quoted, so that the pattern gives them back as written.
           if( movie ) {
               filespec = filespec.replace( "'", "''" ).replaceAll( "[{}]", "'$0'" );
               int dot = filespec.lastIndexOf( '.' );
               if( dot <= filespec.lastIndexOf( File.separatorChar ) ) dot = filespec.length();
               filespec = filespec.substring( 0, dot ) + "-{0, number,0000}" + filespec.substring( dot );
        }

        pipeline.setParam( "Pixel.Channel.Pixel", "Pixel.File.Path", filespec );

          // The cache falls back to the output directory, then to the current directory.
          if( cachePath == null ) cachePath = filePath;
        if( cachePath == null ) cachePath = ".";

        File cacheDir = new File( cachePath );

        currentRenderer.setConfiguration( "streams", streams );

        // 3 samples per pixel when alpha is premultiplied, otherwise 4.
        comps = premultiply ? 3 : 4;

        //-- attach encoders & other stuff to pipe

        PixelViewer viewer = null;

        // Pixel-complete events throttle monitor updates. The end of each frame drives the next
        // one through done, with or without preview.
        if( preview ) {  viewer = new PixelViewer( canvas );
                         pipeline.addEventHandler( "Pixel.Channel.Pixel", "Pixel.Complete", this, "update" );
        }
        pipeline.addEventHandler( "Pixel.Channel.Pixel", "Pipeline.End",   this, "done" );

        if( movie && subimages > 1 ) {  // handle motion blur

            PixelProcessor ave = new PixelAverager();

            pipeline.add( "Pixel.Channel.Pixel", ave );
            pipeline.setParam("*",  "Pixel.Subimages", subimages );

            pipeline.setParam("*",  "Pipeline.FirstFileIndex", startNumber );

            if( viewer != null ) ave.branch( viewer );

        }

        pipeline.setParam( "Pixel.Channel.Pixel", "Pixel.Input.COlourSpace", "linearRGB" );
        pipeline.setParam( "Pixel.Channel.Pixel", "Pixel.Output.ColourSpace", colourSpaceName );

        PixelEncoder encoder = null;

        if( viewer != null ) pipeline.add( "Pixel.Channel.Pixel", viewer );


        // fileType must end in "- stream". "tiff 16" is tested before "tiff" because the plain
        // "tiff" prefix would also match it.
        if( fileType.endsWith("- stream") ) {
            if( fileType.startsWith("raw") 	  ) encoder = new PixelEncoder();
            else if( fileType.startsWith("tiff 16")  ) encoder = new TIFF16Encoder();
            else if( fileType.startsWith("tiff")  ) encoder = new TIFFEncoder();
            else if( fileType.startsWith("hdr")   ) encoder = new HDREncoder();
        }

        pipeline.add( "Pixel.Channel.Pixel", encoder );

        subindex  	= 0;
        // Team task IDs are 1-based. taskID 3 starts at frame index 2.
        currFrame 	= teamRender ? taskID - 1 : 0;
        task      	= 0;
        sceneTime 	= renderScene.getTime();
        // Start 0 and end 2.5 at 30 fps give 75 frames; end 1.01 gives ceil(30.3) = 31. A still
        // image, or an empty time range, still renders once.
        maxFrame  	= movie ? (int) Math.ceil((endTime - startTime) * (double) fps) : 0;
        if( maxFrame <= 0 ) maxFrame = 1;

        System.out.println( "AdvRend.start: startTime=" + startTime + "; endTime=" + endTime + "; maxFrame=" + maxFrame + "; subindex=" + subindex );

        // Without downsampling, downMax is held at 1.0.
        if( !downSample ) downMax = 1.0f;

        pipeline.init();

        render();  // start rendering
    }

    //-----------------------------------------------------------------

    protected void render() throws IOException {

        // doCancel clears renderScene, so a frame requested after cancelling does nothing.
        if( renderScene == null ) return;

        // currFrame*shutter/fps is integer division. shutter 60, fps 30, frame 10, subindex 1
        // gives (20+1)/60 = 0.35 s after startTime. Both shutter and fps must be nonzero.
        renderScene.setTime( startTime + (double) ((currFrame * shutter / fps) + subindex) / (double) shutter );  // events happen at pre-adjusted time

        System.out.println( "RenderManager: shutter=" + shutter + "; time=" + (startTime + (double) ((currFrame * shutter / fps) + subindex) / (double) shutter ) );

        pipeline.setParam( "Pixel.Channel.Master", "Pipeline.FirstFileIndex", currFrame + startNumber );

        // A duplicate, so the tile rotations below leave the scene camera's own coordinates
        // untouched.
        cam.setCameraCoordinates( cameraInfo.coords.duplicate() );

        SceneCamera sceneCam = (SceneCamera)cameraInfo.object;

        // Degrees times pi/360 gives the half-angle in radians. 90 degrees gives pi/4.
        double fov = sceneCam.getFieldOfView() * Math.PI / 360.0;

        // Height 300 with a 90 degree field of view gives 1.5 / tan(pi/4) = 1.5.
        cam.setDistToScreen( (height / 200.0) / (Math.tan( fov )) );

        // Tiles are reached by turning the camera. It yaws about its own y axis, scaled by the
        // aspect ratio, and pitches about its own x axis.
        if( tilex != 0 || tiley != 0 ) {  // adjust camera angle for tiled rendering

            CoordinateSystem coords = cam.getCameraCoordinates();
            Mat4 rot;
            double frac;

            if( tilex != 0 ) {
                Vec3 yaxis = Vec3.vy();
                frac = (double)width / (double)height;

                // The axis is taken from camera space into world space before it is used as the
                // rotation axis.
                coords.fromLocal().transformDirection( yaxis );
                System.out.println("RM: frac= (w/h)=" + frac );
                rot = Mat4.axisRotation( yaxis, -2 * tilex * frac * fov );
                coords.transformAxes( rot );
            }

            if( tiley != 0 ) {
                Vec3 xaxis = Vec3.vx();
                coords.fromLocal().transformDirection( xaxis );
                rot = Mat4.axisRotation( xaxis, -2 * tiley * fov );
                coords.transformAxes( rot );
            }

            cam.setCameraCoordinates( coords );
        }

        System.out.println( "RenderManager: cam.coords=" + cam.getCameraCoordinates().getOrigin() );

        // Bleed enlarges the camera frame past the output size on both axes.
        if( bleed > 0 ) cam.setSize( width + bleed, height + bleed );  // add excess for anti-aliasing at edge of frame

        //-- setup viewing area
        //--  this is the viewing area for the Renderer

        Tile r = new Tile( (byte) 1 );
        r.add(  0.0f,           0.0f, width + bleed );
        r.add(  0.0f, height + bleed, width + bleed );

        // Restarts the refresh interval so the first update of this frame waits a full period.
        if( refresh > 0 ) nextUpdate = System.currentTimeMillis() + (refresh * 1000);

        currentRenderer.render( renderScene, cam, r, sceneCam, pipeline );

    }

    //-----------------------------------------------------------------
    //-- called when all frames rendered

    protected void complete() {
        thread = null;
        // Drops the reference to the pixel buffer once every frame is done.
        pixel  = null; // free pixel buffer
    }

    //-----------------------------------------------------------------

    protected void showInfo() {

        // Without preview there is no canvas, and the info text is left as it is.
        if( info != null && canvas != null ) {
            // While the pixel total is still shown, only the first 5 characters of the canvas info
            // fit. getInfo must return at least 5 characters.
            if( total.isVisible() ) info.setText( canvas.getInfo().substring( 0, 5 ) );
            else                    info.setText( canvas.getInfo() );
        }
    }

    //------------------------------------------------------------------------------------

    private void layoutPanel( BFrame parent ) {

        // Any monitor from an earlier render is closed before a new one is built.
        if( dlg != null ) dlg.dispose();
        dlg = null;

        if( panel != null ) panel.removeAll();
        panel = null;

        Log.log( 1, "Laying out panel" );

        // place display area in dockable panel

        content = new FormContainer( new double[]{1,0}, new double[]{0.5,0,0,0.5} );

        content.setDefaultLayout( new LayoutInfo( LayoutInfo.WEST, LayoutInfo.HORIZONTAL, new Insets(2,2,2,2), null ) );
        content.add( time = new BLabel( Translate.text("AdvancedRendering:time") + ": 0:00   " ), 0, 0 );
        content.add( closeButton = Translate.button("AdvancedRendering:Stop", this, "doCancel" ), 1, 0 );

        saveButton = Translate.button("AdvancedRendering:Copy", this, "doCopy" );
        deleteButton = Translate.button("AdvancedRendering:Delete", this, "doDelete" );

        closeButton.setFocusable( false );
        saveButton.setVisible( false );
        deleteButton.setVisible( false );
        saveButton.setEnabled( false );

        content.add( status = new BLabel( Translate.text("AdvancedRendering:Connecting", "..." ) ), 0, 1, 2, 1 );
        content.add( info = new BLabel( " " ), 1, 1 );

        content.add( total  = new BLabel( Translate.text("AdvancedRendering:pixels") + ": " + "    0" + "/" + scale(width*height) + " (   0% )" ), 0, 2, 2, 1 );

        viewer = new ImageViewer();
        viewer.add( content, BorderContainer.NORTH );

        if( preview ) {  // add canvas to panel
            if( sidebar ) {
                // The sidebar preview has its longest side at 180 px. 800x600 gives a factor of
                // 0.225, so 180x135.
                float frac = 180.0f / Math.max( width, height );
                canvas = new ImageCanvas( (int) (width * frac),  (int) (height * frac));
            } else {
                canvas = new ImageCanvas( preWidth,  preHeight );
            }
            // Megabytes to bytes: 5 gives 5242880.
            canvas.setBufferSize( monBuffer * 1024 * 1024 );

            canvas.addEventLink( ValueChangedEvent.class, this, "showInfo" );
            viewer.setCanvas( canvas, BorderContainer.CENTER );
        }

        if( sidebar ) {  // hand the viewer to the preview plugin's sidebar

            try {
                Log.log( 1, "calling PreviewPlugin.preview" );
                // The viewer goes to the preview plugin's sidebar. On failure the error is only
                // printed and no panel is made.
                PluginRegistry.invokeExportedMethod( "preview.PreviewPlugin.preview", new Object[] { theWindow, viewer } );
            } catch( Exception e ) { System.out.println( e ); }

        } else {  // use a standard docking panel

            try {
                // create the docking panel
                panel = new DefaultDockableWidget( viewer, fileName ) {
                    // A panel inside its own detached window closes that whole window. Otherwise
                    // it leaves its docking container.
                    public void removeAll() {
                        Widget widget = getParent();
                        if( widget != null ) {
                            widget = widget.getParent();
                            if( widget != null && (widget instanceof DragManager.DetachedDockingContainer) ) ((DragManager.DetachedDockingContainer) widget).dispose();
                            else                                                                            ((DockingContainer) getParent()).remove( this );
                        }
                        super.removeAll();
                    }
                };
                panel.addEventLink( WindowResizedEvent.class, canvas, "resize" );
            } catch( Throwable t ) {}
        }

    } // layoutPanel


    //-----------------------------------------------------------------

    private void doCancel() {

        int qid = 0;

        if( thread != null ) {
        }

        // renderScene is cleared before the renderer is told, so render() ignores any frame
        // requested meanwhile.
        Scene ts = renderScene;
        renderScene = null;

        if( ts != null ) {
            currentRenderer.cancelRendering( ts );
            if( movie ) ts.setTime( sceneTime );  // restore input for animation
        }

        if( dlg != null ) dlg.dispose();
        if( panel != null ) panel.removeAll();

        if( sidebar ) {
            try {
                Log.log( 1, "calling PreviewPlugin.preview" );
                // Passing null gives the sidebar no viewer.
                PluginRegistry.invokeExportedMethod( "preview.PreviewPlugin.preview", new Object[] { theWindow, null } );
            } catch( Exception e ) { System.out.println( e ); }
        }

        if( qid > 0 ) { // placed in queue
            SavedQueue queue = SavedQueue.getQueue();

            RenderParams params = new RenderParams();

            try { queue.submit( params );
            } catch( Exception e ) {
                System.out.println( "RenderManager.cancel: unable to queue " + e );
        }}
    }

    //-----------------------------------------------------------------

    private void doSave() {
    }

    //-----------------------------------------------------------------

    private void doCopy() {
    }

    //-----------------------------------------------------------------

    private void doDelete() throws IOException {

        int choice = new BStandardDialog( Translate.text("AdvancedRendering:Delete")
                            , Translate.text("AdvancedRendering:confirmDelete", ofile.getName() )
                            , BStandardDialog.QUESTION
               ).showOptionDialog( theWindow, YESNO, YESNO[1] );
        // Option 1 is "No", which is also the default, so the file is kept.
        if( choice == 1 ) return;

        ofile.delete();
        deleteButton.setEnabled( false );
        saveButton.setEnabled( false );
    }

}
