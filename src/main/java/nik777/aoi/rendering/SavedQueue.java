package nik777.aoi.rendering;

import evravan.Renderer;
import evravan.Scene;
import evravan.object.ObjectInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

import nik777.xlate.Xlate;

/**
 * A queue that keeps renders for later. Each submitted render is saved in a folder under
 * user.home, its settings as XML beside its scene, so it outlives the program; run() restarts
 * the saved renders.
 */
public class SavedQueue implements RenderQueue {
    /**
     * The shared instance that getQueue hands out, and the one the dialog lists.
     */
    protected static SavedQueue queue = new SavedQueue();

    protected SavedQueue() { }

    public static SavedQueue getQueue() { return queue; }

    /**
     * The folder of the saved renders. user.home is read on every call, not once.
     */
    protected File folder() {
        // The path is user.home followed by .AdvancedRendering/saved.
        return new File(System.getProperty("user.home"), ".AdvancedRendering" + File.separator + "saved");
    }

    /**
     * The settings files of the saved renders, in name order.
     */
    protected File[] saved() {
        File[] files = folder().listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) { return name.endsWith(".xml"); }
            });
        // listFiles gives null when the folder is missing or unreadable, and that counts as no
        // saved renders.
        if (files == null) return new File[0];
        // Temporary names do not follow submission order, so neither does the restart order.
        Arrays.sort(files);
        return files;
    }

    /**
     * The scene file that belongs beside a settings file.
     */
    protected File sceneFile(File xml) {
        String path = xml.getPath();
        // Drops the 4 characters of ".xml", which the filter in saved() guarantees:
        // "render123.xml" becomes "render123.scn".
        return new File(path.substring(0, path.length() - 4) + ".scn");
    }

    public String getName() { return "Saved"; }
    public float getActivity() { return 0.0f; }
    public float getSpeed() { return 0.0f; }

    /**
     * The saved renders on disk.
     */
    public int size() { return saved().length; }

    public ArrayList getRenderers() { return new ImmediateQueue().getRenderers(); }

    /**
     * Saves the scene, then the settings; a render is counted once its settings exist.
     */
    public void submit(RenderParams params) throws IOException {
        File dir = folder();
        // createTempFile needs the folder to exist.
        dir.mkdirs();
        // The unique temporary name keeps renders apart. The settings file takes the same base
        // name with ".xml".
        File scene = File.createTempFile("render", ".scn", dir);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(scene)));
        params.theScene.writeToStream(out);
        out.close();
        String path = scene.getPath();
        // If the scene write throws, a .scn is left with no .xml, and saved() does not list it.
        Writer xml = new OutputStreamWriter(new FileOutputStream(path.substring(0, path.length() - 4) + ".xml"), "UTF-8");
        new Xlate(null, "xlate").copy(params, xml, "RenderParams", null);
        xml.close();
    }

    /**
     * Restarts the saved renders on a thread of their own, so the caller goes on at once.
     */
    public void run() {
        new Thread("SavedQueue") { public void run() { restart(); } }.start();
    }

    /**
     * Restarts each saved render in an ImmediateQueue with no parent window, then removes it, and
     * waits until it has ended or was stopped before the next. A render that fails to restart is
     * reported and kept.
     */
    protected void restart() {
        ArrayList renderers = getRenderers();
        File[] files = saved();
        for (int i = 0; i < files.length; i++) {
            try {
                ImmediateQueue now = new ImmediateQueue();
                RenderParams params = new RenderParams();
                Reader xml = new InputStreamReader(new FileInputStream(files[i]), "UTF-8");
                new Xlate(null, "xlate").copy(xml, params, "RenderParams", null);
                xml.close();
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(sceneFile(files[i]))));
                params.theScene = new Scene(in, true);
                in.close();
                // An out-of-range currentCamera throws here, and both files are kept for the next
                // run().
                params.cameraInfo = (ObjectInfo) RenderParams.cameras(params.theScene).get(params.currentCamera);
                // When several renderers share the name the last one wins. With none,
                // currentRenderer stays null.
                for (int r = 0; r < renderers.size(); r++)
                    if (((Renderer) renderers.get(r)).getName().equals(params.renderer))
                        params.currentRenderer = (AdvancedRenderer) renderers.get(r);
                now.submit(params);
                // The files go only after submit has returned, so a render that fails to start
                // stays saved.
                files[i].delete();
                sceneFile(files[i]).delete();
                // Stopping a render interrupts the thread that started it, this one.
                while (now.size() > 0)
                    try { Thread.sleep(100); } catch (InterruptedException e) { }
            } catch (Exception e) {
                // Any failure before the deletes leaves both files in place.
                System.out.println("SavedQueue.run: " + e);
            }
        }
    }
}
