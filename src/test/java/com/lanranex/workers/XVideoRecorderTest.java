/*
 * Exercises the video recorder on a simulated device with two registered cameras. Recording runs
 * through the system recorder, or through the effects engine when a plugin is mounted. Photos come
 * either from the camera's JPEG callback or from a preview frame. Camera controls covered are
 * flash, pinch zoom, tap-to-focus and camera switching, along with the glider, balance and
 * full-screen preview overlays. Tests share one listener and the previewing helpers, and
 * CameraHolder's camera is released after each test so the next can open it. Camera callbacks are
 * fed by hand through Robolectric's camera shadow or the camera's own message handler.
 */
package com.lanranex.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanranex.RecorderEvents;
import com.lanranex.TestDevice;
import com.lanranex.utils.CameraHolder;
import com.lanranex.utils.ContextHolder;
import com.lanranex.wedget.XWgBalanceView;
import com.lanranex.wedget.XWgFocusView;
import com.lanranex.wedget.XWgSurfaceView;

import effect.EffectType;
import effect.XEffectMediaRecorder;
import effect.XEffects;
import effect.XGLLayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class XVideoRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared listener that records recorder events, surface creation and camera failures.
     */
    private final Listener listener = new Listener();

    @Before
    public void setUp() {
        TestDevice.registerCameras();
        // Tests default to the system path; the plugin tests mount it themselves.
        TestDevice.unmountPlugin();
    }

    @After
    public void releaseCamera() {
        // CameraHolder is a single shared instance that keeps the camera open, so it must be
        // released between tests.
        CameraHolder.instance().release();
    }

    @Test
    public void recordsThroughTheSystemRecorder() throws Exception {
        Activity activity = TestDevice.activity();
        // Null effects select the system recorder. The listener is attached afterwards but before
        // the surfaces exist, so it still sees the surface event.
        XVideoRecorder recorder = new XVideoRecorder(activity, null, null,
                EffectType.CamaraMode.DEF_VIDEO_HEIGHT);
        recorder.setListener(listener);
        activity.setContentView(recorder.getXSurfaceView());
        TestDevice.createSurfaces(recorder.getXSurfaceView());
        assertFalse(recorder.usePlugin());

        recorder.startPreview(0);
        assertTrue(recorder.isPreview());
        String dir = tmp.getRoot().getAbsolutePath();
        assertEquals(0, recorder.start("clip", dir));
        assertTrue(recorder.isRecording());
        assertEquals(0, recorder.pause());
        assertTrue(recorder.isPause());
        assertEquals(0, recorder.resume());
        assertEquals(0, recorder.stop());
        assertFalse(recorder.isRecording());
        assertTrue(recorder.isStop());
        // A stopped recorder can start again under a new name.
        assertEquals(0, recorder.start("again", dir));
        recorder.stop();

        // Each recording goes to a folder named after it, holding the same name with .mp4.
        String path = new File(dir, "clip/clip.mp4").getAbsolutePath();
        String again = new File(dir, "again/again.mp4").getAbsolutePath();
        assertTrue(new File(path).exists());
        assertEquals(List.of("surface", "start " + path, "pause", "resume", "stop " + path,
                "start " + again, "stop " + again), listener.events);
        // A plain file given as the directory makes start fail.
        assertEquals(-1, recorder.start("clip", tmp.newFile("plain").getAbsolutePath()));
        recorder.release();
    }

    @Test
    public void recordsWithEffectsThroughThePlugin() throws Exception {
        TestDevice.mountPlugin(tmp.newFolder("lib"));
        // Runs the plugin path with no stored context.
        ContextHolder.setContext(null);
        Activity activity = TestDevice.activity();
        XVideoRecorder recorder = new XVideoRecorder(activity, new XEffects(), listener,
                EffectType.CamaraMode.DEF_VIDEO_COMMON);
        activity.setContentView(recorder.getXSurfaceView());
        assertTrue(recorder.usePlugin());
        XGLLayer layer = recorder.getXSurfaceView().getGLLayer();
        // On the plugin path the GL layer is the surface view itself.
        assertSame(layer, recorder.getXSurfaceView().getSurfaceView());

        recorder.startPreview(0);
        XEffects effects = new XEffects();
        // Effects set after a preview reach the engine on the next startPreview.
        recorder.setEffects(effects);
        recorder.startPreview(0);
        assertSame(effects, engine(recorder).getEffects());
        assertTrue(recorder.isPreview());
        // The GL layer turns the back camera's orientation by a further half turn, modulo 360.
        assertEquals((TestDevice.BACK_ORIENTATION + 180) % 360, layer.getOrientation());
        String dir = tmp.getRoot().getAbsolutePath();
        assertEquals(0, recorder.start("clip", dir));
        // The recording state settles only after the main looper runs.
        TestDevice.idle();
        assertTrue(recorder.isRecording());
        recorder.pause();
        assertTrue(recorder.isPause());
        recorder.resume();
        assertTrue(recorder.isRecording());
        assertFalse(recorder.isPause());
        recorder.stop();
        TestDevice.idle();
        assertTrue(recorder.isStop());
        // Pausing a stopped recorder is refused and leaves both recording and pause false.
        assertEquals(-1, recorder.pause());
        assertFalse(recorder.isRecording());
        assertFalse(recorder.isPause());
        recorder.release();
        TestDevice.idle();

        String path = new File(dir, "clip/clip.mp4").getAbsolutePath();
        assertTrue(new File(path).exists());
        assertEquals(List.of("start " + path, "pause", "resume", "stop " + path), listener.events);
        TestDevice.unmountPlugin();
    }

    @Test
    public void takesAPhotoThroughTheCamera() throws Exception {
        XVideoRecorder recorder = previewing(EffectType.CamaraMode.DEF_PHOTO_HEIGHT);
        assertEquals(EffectType.CamaraMode.DEF_PHOTO_HEIGHT, recorder.getCameraMode());
        // The camera the recorder opened, used below to feed its callbacks by hand.
        Camera camera = recorder.getXSurfaceView().getCamLayer().getCamera();
        Pictures pictures = new Pictures();
        String path = tmp.getRoot() + "/photos/a.jpg";
        recorder.takePicture(pictures, path);

        // A short byte array; whatever the camera hands over must be saved byte for byte.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        deliverJpeg(camera, jpeg);
        assertTrue(pictures.done.await(5, TimeUnit.SECONDS));
        // A photo from the JPEG callback is reported as a path with no bitmap, then completes.
        assertEquals(List.of("path " + path, "complete " + path), pictures.events);
        assertArrayEquals(jpeg, Files.readAllBytes(new File(path).toPath()));
        // The preview is running again after the capture.
        assertTrue(shadowOf(camera).isPreviewing());
        recorder.release();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takesAPhotoThroughThePlugin() throws Exception {
        TestDevice.mountPlugin(tmp.newFolder("lib"));
        XVideoRecorder recorder = previewing(EffectType.CamaraMode.DEF_PHOTO_COMMON);
        assertTrue(recorder.usePlugin());
        Camera camera = recorder.getXSurfaceView().getCamLayer().getCamera();
        Pictures pictures = new Pictures();
        String path = tmp.getRoot() + "/photos/b.jpg";
        recorder.takePicture(pictures, path);
        // With the plugin the photo waits for a preview frame, so nothing is reported yet.
        TestDevice.idle();
        assertEquals(List.of(), pictures.events);

        // An NV21 frame of 640x480: 307200 luma bytes set to 81, then 153600 chroma bytes set to
        // 240, for 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, 0, 640 * 480, (byte) 81);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 240);
        shadowOf(camera).invokePreviewCallback(nv21);
        TestDevice.idle();
        assertTrue(pictures.done.await(5, TimeUnit.SECONDS));
        // The bitmap comes out 480x640, turned to portrait.
        assertEquals(List.of("bitmap 480x640", "complete " + path), pictures.events);
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        int saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(240, 320);
        // Luma 81 with both chroma bytes at 240 must save with high red and blue and low green,
        // checked at the centre pixel.
        assertTrue(Integer.toHexString(saved), Color.red(saved) > 200 && Color.blue(saved) > 200 && Color.green(saved) < 60);
        recorder.release();
        TestDevice.unmountPlugin();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takesAPreviewFrameWhileRecording() throws Exception {
        // Without a plugin, a photo taken while recording comes from the next preview frame.
        XVideoRecorder recorder = previewing(EffectType.CamaraMode.DEF_VIDEO_HEIGHT);
        assertEquals(0, recorder.start("clip", tmp.getRoot().getAbsolutePath()));
        Camera camera = recorder.getXSurfaceView().getCamLayer().getCamera();
        Pictures pictures = new Pictures();
        String path = tmp.getRoot() + "/photos/c.jpg";
        recorder.takePicture(pictures, path);

        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Luma 235 with neutral chroma 128 gives near-white, asserted as 0xfffefefe in the first
        // pixel.
        Arrays.fill(nv21, 0, 640 * 480, (byte) 235);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
        assertTrue(pictures.done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("bitmap 480x640", "complete " + path), pictures.events);
        assertEquals(0xfffefefe, pictures.firstPixel);
        assertTrue(new File(path).exists());

        Pictures unsaved = new Pictures();
        // With a null path no callback fires within 300 ms.
        recorder.takePicture(unsaved, null);
        shadowOf(camera).invokePreviewCallback(nv21);
        assertFalse(unsaved.done.await(300, TimeUnit.MILLISECONDS));
        assertEquals(List.of(), unsaved.events);
        recorder.stop();
        recorder.release();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlsTheCamera() {
        XVideoRecorder recorder = previewing(EffectType.CamaraMode.DEF_VIDEO_HEIGHT);
        Camera camera = recorder.getXSurfaceView().getCamLayer().getCamera();
        // Both cameras come from registerCameras, and the preview starts on the back one.
        assertEquals(2, recorder.getNumberOfCameras());
        assertFalse(recorder.isFrontCamera());
        assertEquals(TestDevice.BACK_ORIENTATION, recorder.getPreviewRotation());
        assertTrue(recorder.isSupportFlashMode(EffectType.FlashMode.FLASH_MODE_ON));
        // The back camera supports flash mode on but not torch.
        assertFalse(recorder.isSupportFlashMode(EffectType.FlashMode.FLASH_MODE_TORCH));
        recorder.setFlashMode(EffectType.FlashMode.FLASH_MODE_ON);
        assertEquals("on", camera.getParameters().getFlashMode());

        assertEquals(camera.getParameters().getSupportedPreviewSizes(),
                recorder.getXSurfaceView().getCamLayer().getSupportedPreviewSizes());
        // With the preview stopped, a second of idling brings no autofocus request.
        recorder.stopPreview();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        // Gives the camera ten zoom steps before the preview restarts and reads them.
        camera.getParameters().set("max-zoom", 10);
        recorder.startPreview(0);
        XWgSurfaceView view = recorder.getXSurfaceView();
        view.setPadding(20, 20, 20, 20);
        TestDevice.layout(view, 0, 0, 500, 500);
        // Span change in pixels per zoom step: 0.8 of the shorter surface side divided by the
        // maximum zoom of 10.
        float step = 0.8f * Math.min(view.getSurfaceView().getWidth(), view.getSurfaceView().getHeight()) / 10;
        assertEquals(10, recorder.getCameraMaxZoom());
        recorder.setCameraZoom(3);
        assertEquals(3, recorder.getCameraZoom());
        // Spreading the fingers by just under 2.5 steps from zoom 3 lands at 5, so the partial
        // step is dropped.
        assertTrue(pinch(recorder, 300, 300 + (int) (2.5f * step)));
        assertEquals(5, recorder.getCameraZoom());
        recorder.setCameraZoom(40);
        // Zoom requests beyond the maximum are clamped to 10.
        assertEquals(10, recorder.getCameraZoom());
        assertTrue(pinch(recorder, 300, 300 - (int) (2.5f * step)));
        // Pinching in by just under 2.5 steps from 10 lands at 8.
        assertEquals(8, recorder.getCameraZoom());

        // A tap released at (100, 100) asks the camera to focus and shows the focus view.
        assertTrue(recorder.onTouchFocusEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0)));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        XWgFocusView focus = recorder.getXSurfaceView().getXWgFocusView();
        assertEquals(View.VISIBLE, focus.getVisibility());
        // After a failed focus result, the focus square is drawn in red.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        int[] square = drawn(focus, 400, 400);
        int left = 400;
        int right = 0;
        for (int i = 0; i < square.length; i++) {
            if (square[i] == Color.RED) {
                left = Math.min(left, i % 400);
                right = Math.max(right, i % 400);
            }
        }
        // The red square is centred near x = 80, the tap minus the 20 px left padding.
        assertEquals(100 - 20, (left + right) / 2.0, 1);

        // Switching returns the new camera index 1, which is the front camera.
        assertEquals(1, recorder.changeCamera());
        assertTrue(recorder.isFrontCamera());
        recorder.release();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsOverlaysAndLaysOutThePreview() {
        Activity activity = TestDevice.activity();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // The balance overlay needs an accelerometer registered with the shadow sensor manager.
        sensors.addSensor(accelerometer);
        XVideoRecorder recorder = previewing(activity, EffectType.CamaraMode.DEF_VIDEO_HEIGHT);
        XWgSurfaceView view = recorder.getXSurfaceView();
        TestDevice.idle();

        recorder.changeGliderLine(true);
        assertTrue(recorder.isShowGliderLine());

        int listeners = sensors.getListeners().size();
        recorder.changeBalance(true);
        assertTrue(recorder.isShowBalance());
        // Showing the balance registers one sensor listener, and hiding it removes that listener
        // again.
        assertEquals(listeners + 1, sensors.getListeners().size());
        View balance = child(view, XWgBalanceView.class);
        int[] level = drawn(balance, view.getWidth(), view.getHeight());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {6.9f, 6.9f, 0}).build());
        assertFalse(Arrays.equals(level, drawn(balance, view.getWidth(), view.getHeight())));
        recorder.changeBalance(false);
        assertFalse(recorder.isShowBalance());
        assertEquals(listeners, sensors.getListeners().size());

        recorder.setCurrentPreviewMode(EffectType.PreviewMode.V_SHOW_MODLE_FULL);
        List<Rect> sizes = new ArrayList<>();
        recorder.setXSurfaceSizeChange((l, t, r, b) -> sizes.add(new Rect(l, t, r, b)));
        TestDevice.layout(view, 0, 0, 600, 600);
        // Full mode in a 600x600 view reports 600x800 bounds, a 3:4 preview overhanging by 100
        // above and below.
        assertEquals(new Rect(0, -100, 600, 700), sizes.get(sizes.size() - 1));
        recorder.release();
    }

    /**
     * Two fingers through the recorder's zoom gesture: they land 40 px closer than `from`, the
     * gesture begins at span `from` and moves to span `to`.
     */
    private static boolean pinch(XVideoRecorder recorder, int from, int to) {
        boolean zoomed = false;
        // Spans per event: one finger down, then the second finger lands 40 px inside the start
        // span, then moves to from, to and to again.
        int[] spans = {from - 40, from - 40, from, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < actions.length; i++) {
            int count = i == 0 ? 1 : 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int p = 0; p < count; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                // Pointer 0 sits half a span left of x = 400 and pointer 1 half a span right, so
                // their distance equals the span.
                coords[p].x = 400 + (p == 0 ? -spans[i] / 2f : spans[i] / 2f);
                coords[p].y = 400;
            }
            // Events are 10 ms apart, and only the last event's result is returned.
            zoomed = recorder.onTouchZoomEvent(MotionEvent.obtain(0, i * 10L, actions[i], count, properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        return zoomed;
    }

    /** The engine recorder behind an XVideoRecorder on the plugin path. */
    private static XEffectMediaRecorder engine(XVideoRecorder recorder) {
        // Reaches through the recorder's mXMediaRecorder field to its mXEffectMediaRecorder by
        // reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(recorder, "mXMediaRecorder"),
                "mXEffectMediaRecorder");
    }

    /**
     * Returns the first child of the given type, or null when there is none.
     */
    private static View child(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** The pixels a view draws onto a blank bitmap. */
    private static int[] drawn(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws the view once onto a fresh bitmap, so each call starts from blank pixels.
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private XVideoRecorder previewing(EffectType.CamaraMode mode) {
        return previewing(TestDevice.activity(), mode);
    }

    private XVideoRecorder previewing(Activity activity, EffectType.CamaraMode mode) {
        XVideoRecorder recorder = new XVideoRecorder(activity, new XEffects(), listener, mode);
        activity.setContentView(recorder.getXSurfaceView());
        // Starts previewing camera 0 with the shared listener already attached.
        recorder.startPreview(0);
        return recorder;
    }

    /** The camera hands over a JPEG through its own event handler, as the device does. */
    private static void deliverJpeg(Camera camera, byte[] jpeg) throws Exception {
        // Uses the camera's own handler, or builds one on the main looper when the camera has
        // none, so the message is handled as the camera would handle it.
        Handler handler = ReflectionHelpers.getField(camera, "mEventHandler");
        if (handler == null) {
            Class<?> type = Class.forName("android.hardware.Camera$EventHandler");
            handler = (Handler) ReflectionHelpers.callConstructor(type,
                    ClassParameter.from(Camera.class, camera), ClassParameter.from(Camera.class, camera),
                    ClassParameter.from(Looper.class, Looper.getMainLooper()));
        }
        int compressedImage = ReflectionHelpers.getStaticField(Camera.class, "CAMERA_MSG_COMPRESSED_IMAGE");
        // A compressed-image message carrying the bytes, run by the idle that follows.
        handler.obtainMessage(compressedImage, jpeg).sendToTarget();
        TestDevice.idle();
    }

    private static class Pictures implements XVideoRecorder.XVideoTakePicture {
        final List<String> events = new ArrayList<>();
        /**
         * Released by the complete callback, so tests can wait on it with a timeout.
         */
        final CountDownLatch done = new CountDownLatch(1);
        int firstPixel;

        @Override
        public void onPictureTaken(Bitmap bitmap, String path) {
            // A bitmap arrives for a preview-frame photo, a bare path for a camera JPEG photo.
            if (bitmap != null) {
                events.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
                // Kept for the colour check of a preview-frame photo.
                firstPixel = bitmap.getPixel(0, 0);
            } else {
                events.add("path " + path);
            }
        }

        @Override
        public void onPictureTakenComplete(String path) {
            events.add("complete " + path);
            done.countDown();
        }
    }

    private class Listener extends RecorderEvents implements XVideoRecorder.XVideoRecorderInfoListener<Object> {
        @Override
        public void onSurfaceCreated() {
            events.add("surface");
        }

        @Override
        public void onCameraOpenFailed(String message) {
            events.add("failed " + message);
        }
    }
}
