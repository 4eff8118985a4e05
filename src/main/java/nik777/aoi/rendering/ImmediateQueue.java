package nik777.aoi.rendering;

import evravan.PluginRegistry;
import evravan.Renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A queue that starts each submitted render at once, each with its own RenderManager.
 */
public class ImmediateQueue implements RenderQueue {
    /**
     * Nothing in this class removes a manager, so finished renders stay listed and keep counting
     * in getActivity.
     */
    protected ArrayList managers = new ArrayList();	// one per submitted render

    public String getName() { return "Immediate"; }

    /**
     * Running renders over submitted ones, 0 before any submit.
     */
    public float getActivity() {
        // The guard avoids 0/0. With 4 submitted and 1 still busy, the activity is 0.25.
        return managers.isEmpty() ? 0.0f : (float) size() / managers.size();
    }

    public float getSpeed() { return 1.0f; }

    /**
     * The renders of this queue still running.
     */
    public int size() {
        int count = 0;
        for (int i = 0; i < managers.size(); i++)
            if (((RenderManager) managers.get(i)).isBusy()) count++;
        return count;
    }

    /**
     * The registered renderers that are AdvancedRenderers, in registration order.
     */
    public ArrayList getRenderers() {
        ArrayList result = new ArrayList();
        List plugins = PluginRegistry.getPlugins(Renderer.class);
        // RenderParams and SavedQueue cast entries of this list to AdvancedRenderer, so other
        // renderers must stay out of it.
        for (int i = 0; i < plugins.size(); i++)
            if (plugins.get(i) instanceof AdvancedRenderer) result.add(plugins.get(i));
        return result;
    }

    public void submit(RenderParams params) throws IOException {
        RenderManager manager = RenderManager.of(params.parent, params.theScene);
        // The manager is listed before its render starts, so it stays counted even if startRender
        // throws.
        managers.add(manager);
        manager.startRender(params);
    }
}
