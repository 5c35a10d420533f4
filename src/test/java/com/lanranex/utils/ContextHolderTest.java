/*
 * Tests how ContextHolder stores a rotation for each camera direction, and how a plugin recorder
 * restores it when its preview restarts.
 */
package com.lanranex.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanranex.TestDevice;
import com.lanranex.local.media.XMediaRecorder;

import effect.EffectType;
import effect.XEffects;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextHolderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Clears the static context and unmounts the plugin so that neither leaks into other
        // tests.
        ContextHolder.setContext(null);
        TestDevice.unmountPlugin();
    }

    @Test
    public void remembersTheCameraDirection() throws Exception {
        ContextHolder.setContext(null);
        ContextHolder.setRotationDirection(ContextHolder.DIRECTION_BACK_CAMERA, 90);
        // With no context set, the value is not stored and the getter returns -1.
        assertEquals(-1, ContextHolder.getRotationDirection(ContextHolder.DIRECTION_BACK_CAMERA));

        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        assertEquals(-1, ContextHolder.getRotationDirection(ContextHolder.DIRECTION_BACK_CAMERA));
        ContextHolder.setRotationDirection(ContextHolder.DIRECTION_FRONT_CAMERA, 90);
        assertEquals(90, ContextHolder.getRotationDirection(ContextHolder.DIRECTION_FRONT_CAMERA));
        // The front and back directions are stored separately, so setting front leaves back at -1.
        assertEquals(-1, ContextHolder.getRotationDirection(ContextHolder.DIRECTION_BACK_CAMERA));

        TestDevice.registerCameras();
        TestDevice.mountPlugin(tmp.getRoot());
        Activity activity = TestDevice.activity();
        XMediaRecorder recorder = new XMediaRecorder(activity, new XEffects(), null,
                EffectType.CamaraMode.DEF_VIDEO_COMMON);
        activity.setContentView(recorder.getXSurfaceView());
        recorder.startPreview(0);
        // With nothing saved for the back camera, the layer starts at (90 + 180) % 360 = 270.
        assertEquals((TestDevice.BACK_ORIENTATION + 180) % 360, recorder.getGLLayer().getOrientation());

        recorder.getGLLayer().changeRotation(180);
        // Saves the layer's current 180 for the back camera. The preview is then turned to 0 and
        // restarted, and it must come back at 180.
        recorder.saveCameraRotation();
        assertEquals(180, ContextHolder.getRotationDirection(ContextHolder.DIRECTION_BACK_CAMERA));
        recorder.changePreviewRotation(0);
        recorder.stopPreview();
        recorder.startPreview(0);
        assertEquals(180, recorder.getGLLayer().getOrientation());
        recorder.release();
    }
}
