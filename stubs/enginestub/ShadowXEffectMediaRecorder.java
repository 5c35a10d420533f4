package enginestub;

import android.hardware.Camera;
import android.media.AudioRecord;

import effect.XEffectMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's recorder: it keeps what it is handed, creates the output file on
 * prepare and answers each call with the event native code posts. Nothing is encoded.
 */
@Implements(value = XEffectMediaRecorder.class, isInAndroidSdk = false)
public class ShadowXEffectMediaRecorder {
    private static final int EVENT_START = 101;
    private static final int EVENT_END = 102;
    private static final int EVENT_COMPRESSED_IMAGE = 105;
    private static final int EVENT_PAUSE = 106;
    private static final int EVENT_RESUME = 107;
    private static final byte GREY = (byte) 0x80;

    private Object mWeakThis;
    private Camera mCamera;
    private AudioRecord mAudioRecord;
    private int mFrameWidth;
    private int mFrameHeight;
    private String mOutput;
    private int mVideoWidth;
    private int mVideoHeight;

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
        mFrameWidth = width;
        mFrameHeight = height;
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
        mVideoWidth = vwidth;
        mVideoHeight = vheight;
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

    /** A plain grey RGBA frame of the prepared video size, or of the camera frame before that. */
    @Implementation
    protected int native_takePicture() {
        int width = mOutput != null ? mVideoWidth : mFrameWidth;
        int height = mOutput != null ? mVideoHeight : mFrameHeight;
        byte[] frame = new byte[width * height * 4];
        Arrays.fill(frame, GREY);
        for (int i = 3; i < frame.length; i += 4) {
            frame[i] = (byte) 0xff;
        }
        NativeEngine.post(XEffectMediaRecorder.class, mWeakThis, EVENT_COMPRESSED_IMAGE, 0, 0, frame);
        return 0;
    }

    @Implementation
    protected int native_writeVideo(byte[] data, int length) {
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
