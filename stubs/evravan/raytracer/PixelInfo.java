/* Stand-in for the host program's PixelInfo (evravan.raytracer). Not the real host. */
package evravan.raytracer;

/**
 * What the raytracer found for one pixel: colour and transparency summed over raysSent rays,
 * the summed squares of the colour, the depth and the object hit.
 */
public class PixelInfo
{public float red, green, blue, transparency;
	public float redSquare, greenSquare, blueSquare;
	public float depth;
	public int raysSent;
	public Object object;
}
