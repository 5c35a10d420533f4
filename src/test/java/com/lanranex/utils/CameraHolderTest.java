/*
 * Robolectric tests of the shared CameraHolder. Both cameras are registered before each test and
 * the holder is released after it. The first test covers exclusive opening, keeping a camera alive
 * across release, and its delayed real release. The second checks the size-matching helpers
 * against the shadow camera's supported sizes and checks the display orientation for each facing.
 */
package com.lanranex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.lanranex.TestDevice;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraHolderTest {
    /**
     * The holder is a single shared instance, so tearDown must release it or the next test would
     * find camera 0 still held.
     */
    private final CameraHolder holder = CameraHolder.instance();

    @Before
    public void setUp() {
        TestDevice.registerCameras();
    }

    @After
    public void tearDown() {
        holder.release();
    }

    @Test
    public void sharesOneCameraAndKeepsItAfterRelease() throws Exception {
        Camera camera = holder.open(0);
        // While camera 0 is held, a second open fails with AssertionError, and tryOpen returns
        // null instead of failing.
        assertThrows(AssertionError.class, () -> holder.open(0));
        assertNull(holder.tryOpen(0));

        // keep followed by release leaves the camera open, and tryOpen hands back the same object.
        holder.keep();
        holder.release();
        assertFalse(shadowOf(camera).isReleased());
        assertSame(camera, holder.tryOpen(0));
        holder.keep();
        holder.release();

        // Moves both wall-clock time and the main looper past the delay, then polls up to 50 times
        // at 20 ms each, one second in all, for the release to arrive.
        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (int i = 0; i < 50 && !shadowOf(camera).isReleased(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void picksSizesFromTheCamera() throws Exception {
        Camera camera = holder.open(0);
        List<Camera.Size> previews = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size max = CameraHolder.getCameraPictureMaxSize(camera);
        // The largest picture size offered by the shadow camera is 800x600.
        assertEquals(800, max.width);
        assertEquals(600, max.height);

        Camera.Size wanted = camera.new Size(1280, 720);
        // No exact match exists for 1280x720, so 640x480 is expected. A supported size such as
        // 320x240 comes back unchanged.
        assertEquals(camera.new Size(640, 480), CameraHolder.getCameraPreviewMatchSize(camera, wanted));
        assertEquals(camera.new Size(320, 240), CameraHolder.getCameraPreviewMatchSize(camera, camera.new Size(320, 240)));
        assertEquals(camera.new Size(640, 480), CameraHolder.getCameraPictureMatchSize(camera, 640, 480));
        // A request of 1000x500 is expected to resolve to 800x600, the largest picture size.
        assertEquals(camera.new Size(800, 600), CameraHolder.getCameraPictureMatchSize(camera, 1000, 500));

        assertEquals(camera.new Size(640, 480), CameraHolder.getOptimalPreviewSize2(previews, 640, 480));
        assertEquals(camera.new Size(320, 240), CameraHolder.getOptimalPreviewSize2(previews, 1280, 720));
        List<Camera.Size> pictures = camera.getParameters().getSupportedPictureSizes();
        assertEquals(camera.new Size(640, 480), CameraHolder.getMaxOptimalSize(previews, pictures));
        // With no picture list the result is still 640x480, the same as with one.
        assertEquals(camera.new Size(640, 480), CameraHolder.getMaxOptimalSize(previews, null));
        assertTrue(CameraHolder.containsSize(previews, 320, 240));
        assertFalse(CameraHolder.containsSize(previews, 800, 600));

        CameraHolder.setCameraDisplayOrientation(TestDevice.activity(), 0, camera);
        // For the back camera the display orientation equals the camera's orientation, 90. For the
        // front camera it is (360 - 270) % 360 = 90.
        assertEquals(TestDevice.BACK_ORIENTATION, shadowOf(camera).getDisplayOrientation());
        CameraHolder.setCameraDisplayOrientation(TestDevice.activity(), 1, camera);
        assertEquals((360 - TestDevice.FRONT_ORIENTATION) % 360, shadowOf(camera).getDisplayOrientation());
    }
}
