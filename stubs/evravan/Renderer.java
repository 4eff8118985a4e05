/* Stand-in for the host program's Renderer (evravan). Not the real host. */
package evravan;

import buoy.widget.Widget;

import java.util.Map;

/**
 * A renderer the host can choose and configure.
 */
public interface Renderer
{
	public String getName();

	/** A panel of the renderer's settings. */
	public Widget getConfigPanel();

	/** The renderer's settings by name. */
	public Map getConfiguration();

	public void setConfiguration(String key, Object value);

	/** Stops the render of the given scene. */
	public void cancelRendering(Scene scene);
}
