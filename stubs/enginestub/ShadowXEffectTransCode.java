package enginestub;

import effect.XEffectTransCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the engine's transcoder: open reads the input's MP4 header and creates the output
 * (refusing one it can't create); saving copies the input to the output on a worker thread (no
 * re-encoding), posting progress and the end event.
 */
@Implements(value = XEffectTransCode.class, isInAndroidSdk = false)
public class ShadowXEffectTransCode {
    private static final int EVENT_END = 1;
    private static final int EVENT_UPDATE_TIME = 2;
    private static final int CHUNKS = 10;

    @RealObject
    private XEffectTransCode realTransCode;

    private Object mWeakThis;
    private String mInput;
    private String mOutput;
    private volatile boolean mStopped;
    private Thread mWorker;

    @Implementation
    protected int native_setup(Object weakThis) {
        mWeakThis = weakThis;
        ReflectionHelpers.setField(realTransCode, "mNativeContext", (int) NativeEngine.newHandle());
        return 0;
    }

    @Implementation
    protected int native_open(String infilename, String outfilename, long effectList) {
        NativeEngine.Mp4Header header = NativeEngine.readMp4(infilename);
        if (header == null) {
            return -1;
        }
        try {
            new FileOutputStream(outfilename).close();
        } catch (IOException e) {
            return -1;
        }
        ReflectionHelpers.setField(realTransCode, "mTotalTime", header.duration);
        ReflectionHelpers.setField(realTransCode, "mWidth", header.width);
        ReflectionHelpers.setField(realTransCode, "mHeight", header.height);
        ReflectionHelpers.setField(realTransCode, "mAngle", header.angle);
        ReflectionHelpers.setField(realTransCode, "mChannals", header.channels);
        ReflectionHelpers.setField(realTransCode, "mAFmt", header.format);
        ReflectionHelpers.setField(realTransCode, "mSampleRate", header.sampleRate);
        mInput = infilename;
        mOutput = outfilename;
        return 0;
    }

    @Implementation
    protected int native_startSave() {
        mStopped = false;
        mWorker = new Thread(this::copy, "transcode-stand-in");
        mWorker.start();
        return 0;
    }

    private void copy() {
        File input = new File(mInput);
        long chunk = Math.max(1, input.length() / CHUNKS);
        // The effect list handed to open is never applied, unlike the engine's transcoder: the
        // output is the input's bytes.
        try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(mOutput)) {
            byte[] buffer = new byte[(int) chunk];
            long done = 0;
            int read;
            while (!mStopped && (read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                done += read;
                NativeEngine.post(XEffectTransCode.class, mWeakThis, EVENT_UPDATE_TIME, 0, 0,
                        100.0 * done / input.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!mStopped) {
            NativeEngine.post(XEffectTransCode.class, mWeakThis, EVENT_END, 0, 0, null);
        }
    }

    @Implementation
    protected int native_stopSave() {
        mStopped = true;
        if (mWorker != null) {
            try {
                mWorker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return 0;
    }

    @Implementation
    protected int native_release() {
        native_stopSave();
        ReflectionHelpers.setField(realTransCode, "mNativeContext", 0);
        return 0;
    }
}
