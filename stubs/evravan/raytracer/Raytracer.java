/* Stand-in for the host program's Raytracer (evravan.raytracer). Not the real host: it traces
   no rays, and only colours each pixel by the direction of its camera ray. */
package evravan.raytracer;

import evravan.Camera;
import evravan.RenderListener;
import evravan.Renderer;
import evravan.Scene;
import evravan.math.Mat4;
import evravan.math.Vec3;

import buoy.widget.BCheckBox;
import buoy.widget.FormContainer;
import buoy.widget.Widget;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.MemoryImageSource;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's raytracer. A subclass sets up the fields below and starts run() on renderThread;
 * run() then hands each pixel to recordPixel, each row to streamRow, and ends with finish.
 */
public class Raytracer implements Renderer, Runnable
{protected Scene theScene;
	protected Camera theCamera;
	protected double depthOfField, focalDist, time;
	protected int width, height;
	protected int pixel[];
	protected float floatImage[][];
	protected float depthImage[];
	protected MemoryImageSource imageSource;
	protected Image img;
	protected boolean transparentBackground;
	protected RenderListener listener;
	protected Thread renderThread;
	protected BCheckBox filterBox, transparentBox;

	// Host render state that this stand-in never fills.
	protected Object sceneObject, light, rootNode, cameraNode, lightNode, envMapping;
	protected Object globalMap, causticsMap, volumeMap, errorImage, objectImage;

	public Raytracer()
	{
	}

	public String getName()
	{return "Raytracer";
	}

	/**
	 * A panel with the filter box and the transparent-background box. A tick sets the field at
	 * once; run() reads it when it starts, so it takes effect on the next render.
	 */
	public Widget getConfigPanel()
	{FormContainer panel= new FormContainer(new double[] {1}, new double[] {1, 1});

		filterBox= new BCheckBox("Filter", false);
		transparentBox= new BCheckBox("Transparent Background", transparentBackground);
		((ItemSelectable) transparentBox.getComponent()).addItemListener
			(new ItemListener()
			{public void itemStateChanged(ItemEvent ev)
				{transparentBackground= transparentBox.getState();
				}
			});
		panel.add(filterBox, 0, 0);
		panel.add(transparentBox, 0, 1);
		return panel;
	}

	public Map getConfiguration()
	{HashMap result= new HashMap();

		result.put("transparentBackground", Boolean.valueOf(transparentBackground));
		return result;
	}

	public void setConfiguration(String key, Object value)
	{if (key.equals("transparentBackground"))
			transparentBackground= ((Boolean) value).booleanValue();
	}

	/**
	 * Stops run() and waits for it, then tells the listener.
	 */
	public void cancelRendering(Scene scene)
	{Thread thread= renderThread;

		if (thread == null) return;
		renderThread= null;
		try {thread.join();}
		catch (InterruptedException ex) { }
		listener.renderingCanceled();
	}

	/**
	 * Stands in for ray tracing. Each pixel's colour is its camera ray's world direction, mapped
	 * from -1..1 to 0..1 as red, green and blue. Rays that point downward are transparent when the
	 * background is.
	 */
	public void run()
	{Thread thread= Thread.currentThread();
		Dimension size= theCamera.getSize();
		double dist= theCamera.getDistToScreen();
		Mat4 toWorld= theCamera.getCameraCoordinates().fromLocal();
		boolean transparent= transparentBackground;

		listener.statusChanged("Rendering");
		for (int y= 0; y < height; y++)
		{for (int x= 0; x < width; x++)
			{if (renderThread != thread) return;

				// The camera looks along its z axis and its x axis points left, so the image's x
				// runs along -x. A pixel is 0.01 units on the screen.
				Vec3 dir= new Vec3((size.width/2.0 - x - 0.5)/100.0, (size.height/2.0 - y - 0.5)/100.0, dist);
				toWorld.transformDirection(dir);
				dir.normalize();

				PixelInfo info= new PixelInfo();
				info.red= (float) (dir.x + 1.0)/2.0f;
				info.green= (float) (dir.y + 1.0)/2.0f;
				info.blue= (float) (dir.z + 1.0)/2.0f;
				info.redSquare= info.red*info.red;
				info.greenSquare= info.green*info.green;
				info.blueSquare= info.blue*info.blue;
				info.transparency= (transparent && dir.y < 0.0) ? 1.0f : 0.0f;
				info.raysSent= 1;
				recordPixel(x, y, info);
			}
			streamRow(y);
		}
		finish();
	}

	/**
	 * Stores the pixel's averaged colour and alpha in floatImage, at x + y*width.
	 */
	protected void recordPixel(int x, int y, PixelInfo pix)
	{int i= x + y*width;

		floatImage[0][i]= pix.red/pix.raysSent;
		floatImage[1][i]= pix.green/pix.raysSent;
		floatImage[2][i]= pix.blue/pix.raysSent;
		floatImage[3][i]= 1.0f - pix.transparency/pix.raysSent;
	}

	/** Called after each row; a subclass may send the row on. */
	protected void streamRow(int y)
	{
	}

	/** Called at the end of a render that was not cancelled. */
	protected void finish()
	{renderThread= null;
	}
}
