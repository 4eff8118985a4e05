/*
 * Runs the inherited raytracer on one tile of the camera image and sends the pixels into an
 * external pipeline. render() sets up a PixelWriter whose master channel carries the tile's
 * position and size, and adds one buffer for each requested output stream. It then begins the
 * writer and starts the render thread on this object. recordPixel writes pixels to the writer, and
 * streamRow marks a row as finished. finish() releases the scene data, hands the float image to
 * the listener, and ends the writer.
 */
package evravan.raytracer;

import evravan.Camera;
import evravan.RenderListener;
import evravan.Scene;
import evravan.image.ComplexImage;
import evravan.object.SceneCamera;

import buoy.widget.Widget;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nik777.aoi.rendering.AdvancedRenderer;
import nik777.aoi.rendering.Tile;
import nik777.pipeline.Pipeline;
import nik777.rendering.pipeline.PixelWriter;

public class AdvancedRaytracer extends Raytracer implements AdvancedRenderer
{protected Tile region;
	protected Pipeline pipeline;
	protected PixelWriter pixelWriter;
	protected int pixCount;
	protected int[] objectIndex;

	/**
	 * Chooses where recordPixel sends pixels; render sets STREAM_PIXEL, which routes them to
	 * pixelWriter.
	 */
	protected int streamMode;

	protected float[] diffuseImage;
	protected float[] specularImage;

	/**
	 * Requested output streams, filled by setConfiguration; render adds a writer buffer only for
	 * the Pixel.Channel.* keys present here.
	 */
	protected HashMap streams;
	protected HashMap objectMap;

	public static final int STREAM_NONE= 0;
	public static final int STREAM_PIXEL= 1;
	public static final int STREAM_ROW= 2;

	public AdvancedRaytracer() { }

	public String getName() 
	{return "Advanced Raytracer";
	}
	
	/**
	 * The streams map must already be set through setConfiguration, because the buffer checks
	 * below read it. Without a scene camera, depth of field is off and focus falls at the camera's
	 * screen distance.
	 */
	public void render(Scene theScene, Camera theCamera, Tile region, SceneCamera sceneCamera, Pipeline pipeline) 
	{Dimension dim= theCamera.getSize();

		this.theScene= theScene;
		this.theCamera= theCamera;
		
		if (sceneCamera == null) 
		{depthOfField= 0;
			focalDist= theCamera.getDistToScreen();
		} 
		else 
		{depthOfField= sceneCamera.getDepthOfField();
			focalDist= sceneCamera.getFocalDistance();
		}

		this.region= region;
		this.pipeline= pipeline;

		time= theScene.getTime();
		
		width= dim.width;
		height= dim.height;
		pixel= new int[1];
		// Only one row is kept, since recordPixel maps every row to row 0 when a pipeline is set.
		floatImage= new float[4][width];

		imageSource= new MemoryImageSource
				(1, 1, 
				 pixel, 0, 1);

		// Colour streams carry an alpha value only when the background is transparent: 4 values
		// per pixel, otherwise 3.
		int comps= (transparentBackground) ? 4 : 3;

			// construct pixel stack

		pixelWriter= new PixelWriter(pipeline, Thread.currentThread());
		// The master channel tells downstream stages where the tile sits in the full image and how
		// big it is; streamRow later updates the row.
		pixelWriter.pipe().setParam("Pixel.Channel.Master", "Pixel.Column", (long) region.left());
		pixelWriter.pipe().setParam("Pixel.Channel.Master", "Pixel.Row", (long) region.top());
		pixelWriter.pipe().setParam("Pixel.Channel.Master", "Pixel.Width", (long) region.width());
		pixelWriter.pipe().setParam("Pixel.Channel.Master", "Pixel.Height", (long) region.height());

		// Each buffer is one tile row wide; colour streams hold comps values per pixel, while
		// depth, error and object streams hold one.
		if (streams.containsKey("Pixel.Channel.Pixel")) pixelWriter.addBuffer("Pixel.Channel.Pixel", (byte) 4, (int) region.width(), comps);
		if (streams.containsKey("Pixel.Channel.Diffuse")) pixelWriter.addBuffer("Pixel.Channel.Diffuse", (byte) 4, (int) region.width(), comps);
		if (streams.containsKey("Pixel.Channel.Specular")) pixelWriter.addBuffer("Pixel.Channel.Specular", (byte) 4, (int) region.width(), comps);
		if (streams.containsKey("Pixel.Channel.Depth")) pixelWriter.addBuffer("Pixel.Channel.Depth", (byte) 4, (int) region.width(), 1);
		if (streams.containsKey("Pixel.Channel.Error")) pixelWriter.addBuffer("Pixel.Channel.Error", (byte) 4, (int) region.width(), 1);
		if (streams.containsKey("Pixel.Channel.Object")) pixelWriter.addBuffer("Pixel.Channel.Object", (byte) 3, (int) region.width(), 1);

		// Status text is forwarded as a pipeline event and cancelling aborts the writer; image
		// updates and completion are ignored here.
		listener=
			new RenderListener()
			{public void imageUpdated(Image theImage) { }
			
				public void statusChanged(String status) 
				{pixelWriter.pipe().postEvent("Pixel.Channel.Status", "Pixel.Status", status);
				}
				
				public void imageComplete(ComplexImage img) { }
				
				public void renderingCanceled()
				{// Cancel the pipeline
					pixelWriter.abort();
				}
			};

		pixCount= 0;

		streamMode= STREAM_PIXEL;

		// The writer is begun on this thread before the render thread starts writing to it.
		pixelWriter.begin();

			// Start rendering

		renderThread= new Thread(this, "Raytracer main thread");
		renderThread.start();
	}

	/**
	 * Stays true until finish clears renderThread.
	 */
	public boolean isRunning()
	{return (renderThread != null);
	}

	public Widget getConfigPanel() 
	{Widget result;

		result= super.getConfigPanel();
		filterBox.setEnabled(false);

		return result;
	}

	public Map getConfiguration()
	{Map result= super.getConfiguration();
		result.put("streams", streams);
		return result;
	}

	/**
	 * A "streams" value is copied into a new or existing map, so the caller's map is not shared.
	 * Single Pixel.Stream.* keys are added one at a time and need streams to exist already.
	 */
	public void setConfiguration(String key, Object value)
	{if (key.equals("streams"))
		{if (streams == null)
			{if (value != null)
					streams= new HashMap((HashMap) value);
				else
					streams= new HashMap(8);
			}
			else if (!streams.equals(value))
			{streams.clear(); streams.putAll((HashMap) value);
			}
		}
		else if (key.startsWith("Pixel.Stream."))
			streams.put(key, value);
		else
			super.setConfiguration(key, value);
	}

	/**
	 * In pixel-stream mode each pixel goes straight to the writer, and write errors are only
	 * printed. Otherwise the inherited recorder is used, with the row forced to 0 when a pipeline
	 * exists, because floatImage holds one row.
	 */
	protected void recordPixel(int px, int py, PixelInfo pix)
	{if (streamMode == STREAM_PIXEL)
		{try {pixelWriter.write(px, py, pix);}
			catch(IOException ex) {System.out.println("recordPixel: " + ex);}
		}
		else
			super.recordPixel(px, (pipeline == null) ? py : 0, pix);
	}

	protected void streamRow(int py)
	{if (streamMode == STREAM_PIXEL)
		{if (pixelWriter != null)
			{try
				{pixelWriter.pipe().setParam("Pixel.Channel.Master", "Pixel.Row", py);
					// The row number is set before complete() so that the finished row is tied to
					// that row position.
					pixelWriter.complete();
				}
				catch (java.io.IOException ex) {System.out.println("ARay.streamRow: " + ex);}
			}
		}
	}

	protected void finish()
	{sceneObject= null;
		light= null;
		rootNode= null;
		cameraNode= null;
		lightNode= null;
		theScene= null;
		theCamera= null;
		envMapping= null;

		renderThread= null;
		globalMap= null;
		causticsMap= null;
		volumeMap= null;

		// The listener is captured first because it is cleared below once the image is built, yet
		// it is still notified afterwards.
		RenderListener renderListener= listener;
		ComplexImage complexImage= (img != null) ? new ComplexImage(img) : null;

		if ((complexImage != null) && (renderListener != null))
		{if (floatImage != null)
			{complexImage.setComponentValues(4, floatImage[0]);
				complexImage.setComponentValues(2, floatImage[1]);
				complexImage.setComponentValues(1, floatImage[2]);
				complexImage.setComponentValues(8, floatImage[3]);
			}

			if (depthImage != null) 
				complexImage.setComponentValues(16, depthImage);

			listener= null;
		}
		
		img= null;
		imageSource= null;
		pixel= null;
		floatImage= null;
		depthImage= null;
		errorImage= null;
		objectImage= null;

		System.gc();

		// The listener is notified even when there was no image, in which case it receives null;
		// the writer ends last.
		if (renderListener != null) 
			renderListener.imageComplete(complexImage);

		if (pixelWriter != null) pixelWriter.end();
	}
}
