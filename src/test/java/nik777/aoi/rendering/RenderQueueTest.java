/*
 * Drives renders in three ways: through the menu command's settings dialog, through renders saved
 * to a SavedQueue and run at application start, and through direct ImmediateQueue submits,
 * including a movie and a team task. Each test runs with user.home set to its own temporary
 * folder, writes its images there, and waits by polling either the queue size or the output file.
 * The raytracer plugin is registered once for the class, and the preset dialog answer is cleared
 * after every test.
 */
package nik777.aoi.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JButton;

import buoy.widget.BButton;
import buoy.widget.BStandardDialog;
import buoy.widget.BTextField;
import evravan.LayoutWindow;
import evravan.Plugin;
import evravan.PluginRegistry;
import evravan.Scene;
import evravan.math.CoordinateSystem;
import evravan.math.Vec3;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.object.Sphere;
import evravan.raytracer.AdvancedRaytracer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Renders through the menu command's dialog, the saved queue with application start, and an ImmediateQueue. */
public class RenderQueueTest {

  /**
   * Captured at class load, before any setup moves user.home.
   */
  static final String HOME = System.getProperty("user.home");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void register() {
    // Registered once, before any test needs it.
    PluginRegistry.registerPlugin(new AdvancedRaytracer());
  }

  @Before
  public void home() {
    // Each test gets its own temporary folder as home.
    System.setProperty("user.home", tmp.getRoot().getPath());
  }

  @After
  public void restore() {
    System.setProperty("user.home", HOME);
    BStandardDialog.presetAnswer(null);
  }

  /** A camera at z=10 looking at a sphere at the origin. */
  static Scene scene(String name) {
    Scene scene = new Scene();
    scene.setName(name);
    scene.addObject(new ObjectInfo(new SceneCamera(), new CoordinateSystem(new Vec3(0, 0, 10), new Vec3(0, 0, -1), new Vec3(0, 1, 0)), "Camera 1"));
    scene.addObject(new ObjectInfo(new Sphere(1), new CoordinateSystem(new Vec3(0, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 1, 0)), "Sphere 1"));
    return scene;
  }

  /** Settings for an 8x6 render of a new scene into the temp folder. */
  RenderParams small(String name) {
    RenderParams params = RenderParams.of(scene(name));
    params.width = 8;
    params.height = 6;
    params.filePath = tmp.getRoot().getPath();
    return params;
  }

  static void waitIdle(RenderQueue queue) throws InterruptedException {
    // Waits up to 600 × 100 ms = 60 seconds for the queue to empty.
    for (int i = 0; i < 600 && queue.size() > 0; i++) Thread.sleep(100);
    assertEquals(0, queue.size());
  }

  /** The image once the file is complete enough to read. */
  static BufferedImage waitImage(File file) throws InterruptedException {
    for (int i = 0; i < 600; i++) {
      try {
        // A missing or half-written file either throws or gives null; both mean try again.
        BufferedImage image = ImageIO.read(file);
        if (image != null) return image;
      } catch (Exception e) {
        // not written yet
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no image in " + file);
  }

  static void type(RenderParams dialog, String setting, String text) {
    ((BTextField) dialog.widgets.get(setting)).setText(text);
  }

  static void clickOK(RenderParams dialog) {
    ((JButton) ((BButton) dialog.widgets.get("OK")).getComponent()).doClick();
  }

  @Test
  public void menuCommandRejectsABadValueThenRendersTheChosenSize() throws Exception {
    new AdvancedRendering().commandSelected(new LayoutWindow(scene("menu")));
    RenderParams dialog = RenderParams.showing;
    type(dialog, "filePath", tmp.getRoot().getPath());
    // An empty width must be rejected when OK is pressed.
    type(dialog, "width", "");
    // Answers the error message box that the rejection brings up.
    BStandardDialog.presetAnswer(0);
    clickOK(dialog);
    assertEquals("Not a valid value for Width", BStandardDialog.lastMessage());
    assertTrue(dialog.dlg.isVisible());
    // The dialog stays open and no render manager has been queued.
    assertTrue(((ImmediateQueue) dialog.queues[0]).managers.isEmpty());

    type(dialog, "width", "40");
    type(dialog, "height", "30");
    clickOK(dialog);
    assertFalse(dialog.dlg.isVisible());
    waitIdle(dialog.queues[0]);
    // The output is named after the scene, with a .tif ending.
    BufferedImage image = waitImage(new File(tmp.getRoot(), "menu.tif"));
    assertEquals(40, image.getWidth());
    assertEquals(30, image.getHeight());
  }

  /** Settings for a render of the given size. */
  RenderParams sized(String name, int width, int height) {
    RenderParams params = small(name);
    params.width = width;
    params.height = height;
    return params;
  }

  @Test
  public void savedRendersAreCountedAfterRestartAndRenderedInTurnAtApplicationStart() throws Exception {
    // A fresh SavedQueue still counts both entries, so the saved list outlives the instance that
    // took them.
    SavedQueue.getQueue().submit(sized("one", 400, 300));
    SavedQueue.getQueue().submit(sized("two", 300, 200));
    assertEquals(2, new SavedQueue().size());

    BStandardDialog.presetAnswer(0);
    // Application start, with the preset answer accepting, renders the saved entries in submission
    // order.
    new AdvancedRendering().processMessage(Plugin.APPLICATION_STARTING, null);
    BufferedImage image = waitImage(new File(tmp.getRoot(), "one.tif"));
    assertEquals(400, image.getWidth());
    assertEquals(300, image.getHeight());
    image = waitImage(new File(tmp.getRoot(), "two.tif"));
    assertEquals(300, image.getWidth());
    assertEquals(200, image.getHeight());
    // Nothing remains saved once both have rendered.
    assertEquals(0, new SavedQueue().size());
  }

  @Test
  public void aSecondRenderOnTheRunningRendererOnlyGetsTheWarning() throws Exception {
    // The first render is 800×600 so that it is still running when the second arrives.
    new ImmediateQueue().submit(sized("first", 800, 600));
    BStandardDialog.presetAnswer(0);
    try {
      // The second submit must throw an IOException after showing the warning.
      new ImmediateQueue().submit(small("second"));
      fail("a second render started");
    } catch (IOException e) {
      assertEquals("The renderer is currently running.", BStandardDialog.lastMessage());
    }
    // The running render is left undisturbed and finishes at its own size.
    assertEquals(800, waitImage(new File(tmp.getRoot(), "first.tif")).getWidth());
  }

  @Test
  public void movieNumbersItsFramesAndATeamTaskRendersOnlyItsOwn() throws Exception {
    ImmediateQueue queue = new ImmediateQueue();
    RenderParams movie = small("movie");
    movie.movie = true;
    // A name without a dot, in a folder with one: the frame number goes at the name's end.
    File folder = tmp.newFolder("clips.v2");
    movie.filePath = folder.getPath();
    movie.fileName = "Bob's movie";
    // These settings give three frames, as the listing at the end expects.
    movie.fps = movie.shutter = 3;
    queue.submit(movie);
    waitIdle(queue);

    RenderParams team = small("team");
    team.movie = team.teamRender = true;
    team.fps = team.shutter = 4;
    team.totalTasks = 2;
    // Task 2 of 2 renders only frames 2 and 4 of the four, as the listing at the end shows.
    team.taskID = 2;
    team.taskCount = 1;
    team.preview = false;
    queue.submit(team);
    waitIdle(queue);

    String[] files = tmp.getRoot().list();
    Arrays.sort(files);
    // Team frames land in the temporary folder itself with a .tif ending; the movie's frames are
    // in its own folder.
    assertEquals(Arrays.asList("clips.v2", "team-0002.tif", "team-0004.tif"), Arrays.asList(files));
    files = folder.list();
    Arrays.sort(files);
    // Frame numbers take four digits after a hyphen, and this name gets no extension.
    assertEquals(Arrays.asList("Bob's movie-0001", "Bob's movie-0002", "Bob's movie-0003"), Arrays.asList(files));
  }
}
