package com.lanranex.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanranex.TestDevice;

import effect.EffectType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XVideoRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        TestDevice.registerCameras();
        TestDevice.unmountPlugin();
    }

    @Test
    public void recordsThroughTheSystemRecorder() throws Exception {
        Activity activity = TestDevice.activity();
        XVideoRecorder recorder = new XVideoRecorder(activity, null, new Listener(),
                EffectType.CamaraMode.DEF_VIDEO_HEIGHT);
        activity.setContentView(recorder.getXSurfaceView());
        TestDevice.createSurfaces(recorder.getXSurfaceView());
        assertFalse(recorder.usePlugin());

        recorder.startPreview(0);
        assertTrue(recorder.isPreview());
        String dir = tmp.getRoot().getAbsolutePath();
        assertEquals(0, recorder.start("clip", dir));
        assertTrue(recorder.isRecording());
        assertEquals(0, recorder.stop());
        assertFalse(recorder.isRecording());

        String path = new File(dir, "clip/clip.mp4").getAbsolutePath();
        assertTrue(new File(path).exists());
        assertEquals(List.of("surface", "start " + path, "stop " + path), events);
        assertEquals(-1, recorder.start("clip", tmp.newFile("plain").getAbsolutePath()));
        recorder.release();
    }

    private class Listener implements XVideoRecorder.XVideoRecorderInfoListener<Object> {
        @Override
        public void onSurfaceCreated() {
            events.add("surface");
        }

        @Override
        public void onCameraOpenFailed(String message) {
            events.add("failed " + message);
        }

        @Override
        public void onStartRecorder(Object mr, String path) {
            events.add("start " + path);
        }

        @Override
        public void onStopRecorder(Object mr, String path) {
            events.add("stop " + path);
        }

        @Override
        public void onSmallBoxComplete(Object mr, String path) {
            events.add("small " + path);
        }

        @Override
        public void onPauseRecorder(Object mr) {
            events.add("pause");
        }

        @Override
        public void onResumeRecorder(Object mr) {
            events.add("resume");
        }
    }
}
