package nik777.aoi.rendering;

import evravan.LayoutWindow;
import evravan.Renderer;
import evravan.Scene;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.ui.Translate;
import evravan.ui.UIUtilities;

import buoy.widget.BButton;
import buoy.widget.BCheckBox;
import buoy.widget.BComboBox;
import buoy.widget.BDialog;
import buoy.widget.BFrame;
import buoy.widget.BLabel;
import buoy.widget.BStandardDialog;
import buoy.widget.BTextField;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.Widget;

import java.awt.Insets;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nik777.xlate.Xlate;

/**
 * The settings of one render, as RenderManager.startRender reads them, and the dialog that edits
 * and submits them. The settings are public fields, so Xlate can copy them to a map or to XML; the
 * window, scene, renderer and camera objects are package-private and are not copied.
 */
public class RenderParams {
    BFrame parent;				// parent window
    Scene theScene;				// scene to render
    AdvancedRenderer currentRenderer;	// renderer named by renderer
    ObjectInfo cameraInfo;			// camera number currentCamera

    public String renderer;			// name of the renderer
    public int currentCamera;		// index among the scene's cameras

    public int width = 400, height = 300;
    public int unit, density;
    public int bleed;

    public boolean movie;
    public int fps = 30, subimages = 1;
    public double startTime = 0, endTime = 1;
    public int shutter = 30;		// nonzero: render() divides by it
    public float blurRatio;
    public int padcount, startNumber = 1;

    public boolean teamRender;
    public int totalTasks = 1, taskID = 1, taskCount = 1;

    public boolean preview = true;
    public int preWidth = 400, preHeight = 300;
    public boolean downSample, premultiply, previewBlur;
    public float downMax = 1;
    public boolean concurrent, sidebar;
    public int refresh, monBuffer = 5;
    public float tilex, tiley;

    public String colourSpaceName = "sRGB";
    public String filePath, fileName;
    public String fileType = "tiff - stream";
    public HashMap streams = new HashMap();	// the renderer makes a buffer for each key

    static final String[] FILE_TYPES = { "raw - stream", "tiff - stream", "tiff 16 - stream", "hdr - stream" };

    // The open dialog: its window, what its choosers list, and its widgets by setting name
    BDialog dlg;
    ArrayList renderers, cameras;
    RenderQueue[] queues;
    HashMap widgets;
    static RenderParams showing;		// the settings of the dialog opened last; tests reach the dialog through it

    public RenderParams() {
        // Each instance starts with this one stream. The HashMap constructor then copies its map
        // over the defaults.
        streams.put("Pixel.Channel.Pixel", Boolean.TRUE);
    }

    /**
     * The defaults, then the values of the map (as Xlate.copy(Object, Map) makes it).
     */
    public RenderParams(HashMap map) {
        // The defaults are set first, so settings absent from the map keep them.
        this();
        Xlate.copy(map, this);
    }

    /**
     * Settings for the scene: its first camera, the first registered AdvancedRenderer, and a file
     * named after the scene in the working directory.
     */
    public static RenderParams of(Scene scene) {
        RenderParams result = new RenderParams();
        result.theScene = scene;
        // Throws IndexOutOfBoundsException when the scene has no camera. currentCamera stays 0,
        // which names this first camera.
        result.cameraInfo = (ObjectInfo) cameras(scene).get(0);
        // Throws IndexOutOfBoundsException when no AdvancedRenderer is registered.
        result.currentRenderer = (AdvancedRenderer) new ImmediateQueue().getRenderers().get(0);
        result.renderer = result.currentRenderer.getName();
        // A scene named "Room" gives "Room.tif", whatever fileType says.
        result.fileName = scene.getName() + ".tif";
        result.filePath = System.getProperty("user.dir");
        return result;
    }

    /**
     * The scene's SceneCamera objects, in scene order; currentCamera indexes this list.
     */
    static ArrayList cameras(Scene scene) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < scene.getNumObjects(); i++)
            if (scene.getObject(i).object instanceof SceneCamera) result.add(scene.getObject(i));
        return result;
    }

    /**
     * Opens a dialog with choosers for the renderer, camera, file type and queue, the renderer's
     * configuration panel, and a row for each other setting of a primitive or String type. OK
     * submits the settings to the chosen queue.
     */
    public void showDialog(LayoutWindow window) {
        parent = window;
        showing = this;
        // doOK turns the choosers' selected positions back into entries of this list, the camera
        // list and the queue array, so their order must match the names built from them.
        renderers = new ImmediateQueue().getRenderers();
        cameras = cameras(theScene);
        queues = new RenderQueue[] { new ImmediateQueue(), new BackgroundQueue(), SavedQueue.getQueue() };
        widgets = new HashMap();

        Object[] names = new Object[renderers.size()];
        for (int i = 0; i < names.length; i++) names[i] = ((Renderer) renderers.get(i)).getName();
        Object[] cameraNames = new Object[cameras.size()];
        for (int i = 0; i < cameraNames.length; i++) cameraNames[i] = ((ObjectInfo) cameras.get(i)).name;
        Object[] queueNames = new Object[queues.length];
        for (int i = 0; i < queueNames.length; i++) queueNames[i] = queues[i].getName();

        ArrayList settings = new ArrayList();
        // getFields lists public fields only, so the window, scene, renderer and camera objects
        // get no row. Java does not fix the order of the returned fields, and the rows follow
        // whatever order it gives.
        Field[] fields = RenderParams.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            Class type = fields[i].getType();
            // These three have choosers above. streams is neither primitive nor String, so it gets
            // no row.
            if ((type.isPrimitive() || type == String.class)
                && !name.equals("renderer") && !name.equals("currentCamera") && !name.equals("fileType"))
                settings.add(fields[i]);
        }

        // The rows are 4 choosers, the config panel, one row per setting, then the buttons. With
        // 20 settings that is 26 rows: settings in rows 5 to 24 and buttons in row 25.
        FormContainer form = new FormContainer(new double[] { 0, 1 }, new double[settings.size() + 6]);
        form.setDefaultLayout(new LayoutInfo(LayoutInfo.WEST, LayoutInfo.HORIZONTAL, new Insets(2, 2, 2, 2), null));
        row(form, 0, "renderer", new BComboBox(names));
        row(form, 1, "camera", new BComboBox(cameraNames));
        row(form, 2, "fileType", new BComboBox(FILE_TYPES));
        row(form, 3, "queue", new BComboBox(queueNames));
        ((BComboBox) widgets.get("renderer")).setSelectedIndex(renderers.indexOf(currentRenderer));
        ((BComboBox) widgets.get("camera")).setSelectedIndex(cameras.indexOf(cameraInfo));
        ((BComboBox) widgets.get("fileType")).setSelectedIndex(Arrays.asList(FILE_TYPES).indexOf(fileType));
        form.add(currentRenderer.getConfigPanel(), 0, 4, 2, 1);

        for (int i = 0; i < settings.size(); i++) {
            Field field = (Field) settings.get(i);
            // The value is used as a String. A checkbox is ticked only when it is "true".
            Object value = Xlate.get(this, field.getName());
            if (field.getType() == boolean.class)
                row(form, i + 5, field.getName(), new BCheckBox("", "true".equals(value)));
            else
                row(form, i + 5, field.getName(), new BTextField((String) value, 12));
        }

        // doOK and doCancel are private and reached only through these method names, so renaming
        // them breaks the buttons.
        BButton ok = Translate.button("AdvancedRendering:OK", this, "doOK");
        BButton cancel = Translate.button("AdvancedRendering:Cancel", this, "doCancel");
        // doOK skips these two entries, since they are neither checkboxes nor text fields.
        widgets.put("OK", ok);
        widgets.put("Cancel", cancel);
        form.add(ok, 0, settings.size() + 5);
        form.add(cancel, 1, settings.size() + 5);

        // The dialog is not modal, so showDialog returns while it is still open.
        dlg = new BDialog(window, Translate.text("AdvancedRendering:AdvancedRendering"), false);
        dlg.setContent(form);
        dlg.pack();
        UIUtilities.centerDialog(dlg, window);
        dlg.setVisible(true);
    }

    /**
     * Adds a labelled row to the dialog.
     */
    private void row(FormContainer form, int row, String name, Widget widget) {
        // Each setting needs an "AdvancedRendering:" translation entry for its label.
        form.add(new BLabel(Translate.text("AdvancedRendering:" + name)), 0, row);
        form.add(widget, 1, row);
        // doOK writes each checkbox or text field back to the field of this name, so the key must
        // be the field's name.
        widgets.put(name, widget);
    }

    private int choice(String name) {
        return ((BComboBox) widgets.get(name)).getSelectedIndex();
    }

    /**
     * Writes the dialog's values back and submits the render. A value that does not parse is
     * reported, and the dialog stays open.
     */
    private void doOK() {
        // HashMap order is unspecified. Values written before the first bad one stay written while
        // the dialog stays open.
        for (Iterator it = widgets.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            Object widget = entry.getValue();
            try {
                if (widget instanceof BCheckBox) Xlate.set(this, name, String.valueOf(((BCheckBox) widget).getState()));
                else if (widget instanceof BTextField) Xlate.set(this, name, ((BTextField) widget).getText());
            } catch (IllegalArgumentException e) {
                new BStandardDialog(Translate.text("AdvancedRendering:AdvancedRendering")
                    , Translate.text("AdvancedRendering:badValue", Translate.text("AdvancedRendering:" + name))
                    , BStandardDialog.ERROR).showMessageDialog(dlg);
                return;
            }
        }
        // The choosers are read only after every value has parsed.
        currentRenderer = (AdvancedRenderer) renderers.get(choice("renderer"));
        renderer = currentRenderer.getName();
        // SavedQueue uses the same index to find the camera again when it restarts these settings.
        currentCamera = choice("camera");
        cameraInfo = (ObjectInfo) cameras.get(currentCamera);
        fileType = FILE_TYPES[choice("fileType")];
        // The dialog closes before submitting, so an IOException from the queue is only printed.
        dlg.dispose();
        try {
            queues[choice("queue")].submit(this);
        } catch (IOException e) {
            System.out.println("RenderParams: " + e);
        }
    }

    private void doCancel() {
        dlg.dispose();
    }
}
