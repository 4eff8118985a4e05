/*
 * Declares a render queue that reports its name, load, speed and size, and accepts render
 * parameter submissions.
 */
package nik777.aoi.rendering;

import java.io.IOException;
import java.util.ArrayList;

public interface RenderQueue {

    public String getName();
    public float getActivity();
    public float getSpeed();
    public int size();
    public ArrayList getRenderers();
    /**
     * Submitting can throw IOException, so callers must handle a rejected or failed submission.
     */
    public void submit( RenderParams params ) throws IOException ;

}
