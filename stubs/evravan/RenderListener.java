/* Stand-in for the host program's RenderListener (evravan). Not the real host. */
package evravan;

import evravan.image.ComplexImage;

import java.awt.Image;

/**
 * Told by a renderer how a render goes.
 */
public interface RenderListener
{
	public void imageUpdated(Image image);

	public void statusChanged(String status);

	public void imageComplete(ComplexImage image);

	public void renderingCanceled();
}
