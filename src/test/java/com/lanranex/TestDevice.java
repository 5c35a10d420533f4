package com.lanranex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lanranex.utils.PluginUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device parts a run sets up through Robolectric's shadows: the same two cameras in every
 * test (CameraHolder reads them once per sandbox), their profiles, surfaces and the plugin switch.
 */
public final class TestDevice {
    public static final int BACK_ORIENTATION = 90;
    public static final int FRONT_ORIENTATION = 270;

    private TestDevice() {}

    public static void registerCameras() {
        // Cleared first, so calling this in every test leaves exactly ids 0 and 1.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, BACK_ORIENTATION);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, FRONT_ORIENTATION);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // Both cameras get the same QUALITY_HIGH profile: 640x480 video at 30 fps and 2,000,000
        // bit/s, plus 44.1 kHz stereo audio.
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(600, CamcorderProfile.QUALITY_HIGH,
                2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 2);
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, profile);
    }

    public static Activity activity() {
        // setup() runs the activity through create, start and resume, so it has a window to attach
        // views to.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Fires surfaceCreated on every SurfaceView under root, as the window would: the holder says
     * it is creating while the callbacks run.
     */
    public static void createSurfaces(View root) {
        if (root instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) root).getFakeSurfaceHolder();
            // Every call except isCreating goes to the fake holder, so its surface and size stay
            // as it reports them.
            SurfaceHolder creating = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class},
                    (proxy, method, args) -> "isCreating".equals(method.getName()) ? true : method.invoke(fake, args));
            for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
                callback.surfaceCreated(creating);
            }
        }
        // Depth first in child order. A SurfaceView is only descended into if it is also a
        // ViewGroup.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /** Measures the view exactly to the rectangle's size and lays it out there, as its parent would. */
    public static void layout(View view, int left, int top, int right, int bottom) {
        // EXACTLY forces the size. layout(v, 0, 0, 640, 480) measures v at 640x480.
        view.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
        view.layout(left, top, right, bottom);
    }

    /** Puts the placeholder engine library in dir and points PluginUtils at it. */
    public static void mountPlugin(File dir) throws IOException {
        // The file is created empty, and left as it is if it already exists. Only its name in dir
        // is set up.
        new File(dir, "libeffect_Effects.so").createNewFile();
        PluginUtils.setMainLibraryPath(dir.getAbsolutePath());
    }

    public static void unmountPlugin() {
        // A null path makes PluginUtils report the plugin as not mounted, as PluginUtilsTest
        // checks.
        PluginUtils.setMainLibraryPath(null);
    }

    /** The path of a committed test video under src/test/resources/media. */
    public static String media(String name) {
        // The path is relative to the working directory, so tests must run from the project root.
        return new File("src/test/resources/media", name).getAbsolutePath();
    }

    public static void idle() {
        // Runs the main-looper tasks that are due now. Delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
