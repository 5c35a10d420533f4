/*
 * Registers one back-facing camera with orientation 90 and a high-quality 640x480 camcorder
 * profile through Robolectric's shadows, then builds an activity and shows the system recorder's
 * surface view in it. It starts the preview on camera 0 and records into a fresh temporary folder
 * for about a second. Then it stops and releases the recorder and prints where the clip should be
 * and its size.
 */
import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import com.lanranex.workers.XVideoRecorder;

import effect.EffectType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * Records a one-second clip through the system recorder on a Robolectric device with one back
 * camera, then prints the file written. Run with: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class RecordClipExample {

    @Test
    public void recordOneSecond() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // The profile goes under camera id 0, the same id as the camera info above, with quality
        // QUALITY_HIGH.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(600, CamcorderProfile.QUALITY_HIGH,
                        2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 2));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XVideoRecorder recorder = new XVideoRecorder(activity, null, null,
                EffectType.CamaraMode.DEF_VIDEO_HEIGHT);
        activity.setContentView(recorder.getXSurfaceView());
        // The surface view is placed in the activity before the preview starts on camera id 0, the
        // only id registered here.
        recorder.startPreview(0);

        File dir = Files.createTempDirectory("clips").toFile();
        recorder.start("clip", dir.getAbsolutePath());
        // Real wall-clock time, so the clip is about one second long.
        Thread.sleep(1000);
        recorder.stop();
        recorder.release();

        // File.length() returns 0 when nothing exists at this path, so a missing clip prints 0
        // bytes rather than failing.
        File clip = new File(dir, "clip/clip.mp4");
        System.out.println("recorded " + clip.getAbsolutePath() + " (" + clip.length() + " bytes)");
    }
}
