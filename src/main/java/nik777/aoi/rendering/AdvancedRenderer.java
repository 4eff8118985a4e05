package nik777.aoi.rendering;

import evravan.Camera;
import evravan.Renderer;
import evravan.Scene;
import evravan.object.SceneCamera;

import nik777.pipeline.Pipeline;

/**
 * A Renderer that can also draw one Tile of a scene through a Pipeline, and report whether it is
 * active.
 */
public interface AdvancedRenderer extends Renderer {

    /**
     * Render the specified portion of the scene to the specified Tile.
     */

    public void render(Scene theScene, Camera viewpoint, Tile tile, SceneCamera cc, Pipeline pipeline);


	/**
	 * Whether the renderer is currently active.
	 */
	
	public boolean isRunning();
	
}
