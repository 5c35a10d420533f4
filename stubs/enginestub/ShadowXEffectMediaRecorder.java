package enginestub;

import android.hardware.Camera;
import android.media.AudioRecord;

import com.lanranex.utils.XUtils;

import effect.XEffectMediaRecorder;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the engine's recorder: it keeps what it is handed, creates the output file on
 * prepare and answers each call with the event native code posts. Nothing is encoded. A picture
 * is the camera's preview frame, taken from the camera that native_setCamera was handed.
 */
@Implements(value = XEffectMediaRecorder.class, isInAndroidSdk = false)
public class ShadowXEffectMediaRecorder {
    private static final int EVENT_START = 101;
    private static final int EVENT_END = 102;
    private static final int EVENT_COMPRESSED_IMAGE = 105;
    private static final int EVENT_PAUSE = 106;
    private static final int EVENT_RESUME = 107;

    @RealObject
    private XEffectMediaRecorder mRealRecorder;
    private Object mWeakThis;
    private Camera mCamera;
    private AudioRecord mAudioRecord;
    private String mOutput;
    private byte[] mLatestFrame;
    private Camera.Size mLatestFrameSize;
    private boolean mPictureWanted;

    @Implementation
    protected int native_setup(Object xeffectmediarecorder_this) {
        mWeakThis = xeffectmediarecorder_this;
        return 0;
    }

    @Implementation
    protected int native_release() {
        mCamera = null;
        mAudioRecord = null;
        return 0;
    }

    @Implementation
    protected int native_setCamera(Camera camera) {
        mCamera = camera;
        camera.setPreviewCallback((data, frameCamera) -> {
            mLatestFrame = data;
            mLatestFrameSize = frameCamera.getParameters().getPreviewSize();
            if (mPictureWanted) {
                postPicture();
            }
        });
        return 0;
    }

    @Implementation
    protected int native_setAudioRecord(AudioRecord audioRecord, int sampleRateInHz, int nChannels,
            int audioFormat, int bufferSizeInBytes) {
        mAudioRecord = audioRecord;
        return 0;
    }

    @Implementation
    protected int native_setFrameParameters(int width, int height, long effectParam, int gllayerParam,
            byte[] dataParam) {
        // All arguments are ignored, so a picture's size comes from the real object's video size
        // instead.
        return 0;
    }

    @Implementation
    protected int native_startPrivew() {
        return mCamera == null ? -1 : 0;
    }

    @Implementation
    protected int native_prepareRecorder(String outfile_name, String outpath, int vwidth, int vheight,
            int vbitrate, int vframeRate, int vangle, int abitrate, int achannels, int asampleRate,
            int bsmall) {
        File file = new File(new File(outpath, outfile_name), outfile_name + ".mp4");
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            return -1;
        }
        mOutput = file.getAbsolutePath();
        return 0;
    }

    @Implementation
    protected int native_startRecorder() {
        NativeEngine.post(XEffectMediaRecorder.class, mWeakThis, EVENT_START, 0, 0, mOutput);
        return 0;
    }

    @Implementation
    protected int native_stopRecorder() {
        NativeEngine.post(XEffectMediaRecorder.class, mWeakThis, EVENT_END, 0, 0, mOutput);
        return 0;
    }

    @Implementation
    protected int native_pauseRecorder() {
        NativeEngine.post(XEffectMediaRecorder.class, mWeakThis, EVENT_PAUSE, 0, 0, null);
        return 0;
    }

    @Implementation
    protected int native_resumeRecorder() {
        NativeEngine.post(XEffectMediaRecorder.class, mWeakThis, EVENT_RESUME, 0, 0, null);
        return 0;
    }

    /** The latest preview frame, or the next one the camera delivers. */
    @Implementation
    protected int native_takePicture() {
        mPictureWanted = true;
        if (mLatestFrame != null) {
            postPicture();
        }
        return 0;
    }

    /** The NV21 frame as RGBA, scaled to the video size that the Java side reads. */
    private void postPicture() {
        mPictureWanted = false;
        int frameWidth = mLatestFrameSize.width;
        int frameHeight = mLatestFrameSize.height;
        byte[] frame = new byte[frameWidth * frameHeight * 4];
        XUtils.decodeYUV420SP(frame, mLatestFrame, frameWidth, frameHeight);
        int width = mRealRecorder.getVideoWidth();
        int height = mRealRecorder.getVideoHeight();
        byte[] picture = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int from = ((y * frameHeight / height) * frameWidth + x * frameWidth / width) * 4;
                System.arraycopy(frame, from, picture, (y * width + x) * 4, 4);
            }
        }
        NativeEngine.post(XEffectMediaRecorder.class, mWeakThis, EVENT_COMPRESSED_IMAGE, 0, 0, picture);
    }

    @Implementation
    protected int native_writeVideo(byte[] data, int length) {
        // Counts the whole buffer as written although nothing is stored, unlike the engine's
        // encoder, which takes these frames.
        return length;
    }

    @Implementation
    protected int native_writeAudio(byte[] data, int audioSize) {
        return audioSize;
    }

    @Implementation
    protected int native_setCallbackAudio(int f) {
        return 0;
    }

    @Implementation
    protected int native_readAudioData(byte[] buffer, int sampleSizeInShorts) {
        if (mAudioRecord == null) {
            return -1;
        }
        return mAudioRecord.read(buffer, 0, Math.min(buffer.length, sampleSizeInShorts * 2));
    }
}
