/* Stand-in for the host program's Camera (evravan). Not the real host. */
package evravan;

import evravan.math.CoordinateSystem;

import java.awt.Dimension;

/**
 * The view a renderer draws: an image size in pixels, the distance from the eye to the screen
 * (one pixel is 0.01 units on the screen), and where the camera sits and looks.
 */
public class Camera
{protected Dimension size= new Dimension(400, 300);
	protected double distToScreen= 2.0;
	protected CoordinateSystem coords;

	public Camera()
	{
	}

	public Dimension getSize()
	{return new Dimension(size);
	}

	public void setSize(int width, int height)
	{size= new Dimension(width, height);
	}

	public double getDistToScreen()
	{return distToScreen;
	}

	public void setDistToScreen(double dist)
	{distToScreen= dist;
	}

	public CoordinateSystem getCameraCoordinates()
	{return coords;
	}

	public void setCameraCoordinates(CoordinateSystem coords)
	{this.coords= coords;
	}
}
