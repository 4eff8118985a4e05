/*
 * Renders an 8×6 scene through RenderManager.startRender into a raw stream file in a temporary
 * folder. A Recorder subclass of the raytracer keeps each pixel's colour and the camera origin it
 * saw. Each render blocks on the Recorder's latch, so the pixel arrays are complete when compared.
 * One test compares a concurrent render against a render given the camera directly; the other
 * compares a tiled render against a render with the camera turned by the expected angle.
 */
package nik777.aoi.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import evravan.Scene;
import evravan.math.CoordinateSystem;
import evravan.math.Mat4;
import evravan.math.Vec3;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.object.Sphere;
import evravan.raytracer.AdvancedRaytracer;
import evravan.raytracer.PixelInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Where RenderManager joins the host: the scene copy of a concurrent render, and the camera turn
 * of a tiled render.
 */
public class HostJoinTest {
    static final int W = 8, H = 6;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps each pixel's colour and the camera origin, and tells when the render has finished. */
    static class Recorder extends AdvancedRaytracer {
        float[] rgb = new float[W * H * 3];
        Vec3 origin;
        CountDownLatch done = new CountDownLatch(1);

        protected void recordPixel(int x, int y, PixelInfo pix) {
            // Read at every pixel, so after the render it holds the origin of the camera actually
            // used.
            origin = theCamera.getCameraCoordinates().getOrigin();
            // Row-major, three floats a pixel: e.g. pixel (2,1) starts at (2 + 1 × 8) × 3 = 30.
            int i = (x + y * W) * 3;
            rgb[i] = pix.red;  rgb[i + 1] = pix.green;  rgb[i + 2] = pix.blue;
            super.recordPixel(x, y, pix);
        }

        protected void finish() {
            super.finish();
            // Counted down only after the superclass finishes, so the waiting test sees every
            // recorded pixel.
            done.countDown();
        }
    }

    Recorder render(Scene scene, int camera, ObjectInfo cameraInfo, boolean concurrent, float tilex) throws Exception {
        RenderParams params = new RenderParams();
        params.width = W;  params.height = H;
        params.preview = false;
        params.fileType = "raw - stream";
        params.filePath = tmp.getRoot().getPath();  params.fileName = "out.raw";
        params.theScene = scene;
        params.currentCamera = camera;  params.cameraInfo = cameraInfo;
        params.concurrent = concurrent;  params.tilex = tilex;
        Recorder result = new Recorder();
        params.currentRenderer = result;
        RenderManager.of(null, scene).startRender(params);
        // Fails the test instead of hanging when finish is not reached within 30 seconds.
        assertTrue(result.done.await(30, TimeUnit.SECONDS));
        return result;
    }

    static ObjectInfo camera(Vec3 origin, Vec3 zDir, double fov) {
        SceneCamera cam = new SceneCamera();
        cam.setFieldOfView(fov);
        return new ObjectInfo(cam, new CoordinateSystem(origin, zDir, Vec3.vy()), "Camera");
    }

    @Test
    public void concurrentRenderOfCameraOneUsesTheSecondCameraOfTheCopy() throws Exception {
        Scene scene = new Scene();
        ObjectInfo second = camera(new Vec3(2, 1, 10), new Vec3(0, -0.2, -1), 50);
        scene.addObject(camera(new Vec3(0, 0, -10), Vec3.vz(), 30));
        scene.addObject(new ObjectInfo(new Sphere(1), new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy()), "Sphere"));
        scene.addObject(second);

        // Camera index 1 with no camera object given, in a concurrent render; the sphere sits
        // between the two cameras in the object list, and the origin checks show that the camera
        // at (2, 1, 10) was used.
        Recorder copied = render(scene, 1, null, true, 0);

        assertEquals(10, copied.origin.z, 1e-9);
        assertEquals(2, copied.origin.x, 1e-9);
        // The same picture must come from a non-concurrent render handed the second camera itself.
        assertArrayEquals(render(scene, 1, second, false, 0).rgb, copied.rgb, 1e-6f);
    }

    @Test
    public void tiledRenderTurnsTheCameraAboutItsOwnYAxis() throws Exception {
        Scene scene = new Scene();
        ObjectInfo cam = camera(new Vec3(), new Vec3(0.3, -0.4, 1), 30);
        scene.addObject(cam);

        float[] tiled = render(scene, 0, cam, false, 0.5f).rgb;

        // A duplicate, so the camera of the tiled render keeps its own axes.
        CoordinateSystem turned = cam.coords.duplicate();
        // With tilex 0.5, an aspect of 8/6 and a 30 degree field of view, the angle is -(2 × 0.5 ×
        // 8/6 × 30) × π/360 = -π/9, a turn of -20 degrees about the camera's own up axis.
        turned.transformAxes(Mat4.axisRotation(turned.getUpDirection(), -2 * 0.5 * W / (double) H * 30 * Math.PI / 360));
        assertArrayEquals(render(scene, 0, new ObjectInfo(cam.object, turned, "Turned"), false, 0).rgb, tiled, 1e-5f);
    }
}
