package enginestub;

import effect.XEffectAudioReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's audio reader: it reads the sample data of a WAV file (no decoding),
 * hands it out in order while reading, then posts the finish event once.
 */
@Implements(value = XEffectAudioReader.class, isInAndroidSdk = false)
public class ShadowXEffectAudioReader {
    private static final int EVENT_FINISH = 1;

    private Object mWeakThis;
    private byte[] mData;
    private int mPosition;
    private boolean mReading;
    private boolean mFinished;

    @Implementation
    protected int native_setup(Object nativeWeakObj) {
        mWeakThis = nativeWeakObj;
        return 0;
    }

    @Implementation
    protected synchronized int native_open(String filename) {
        try {
            mData = wavData(Files.readAllBytes(Paths.get(filename)));
        } catch (Exception e) {
            mData = null;
        }
        mPosition = 0;
        mReading = false;
        mFinished = false;
        return mData == null ? -1 : 0;
    }

    /** The bytes of a WAV file's data chunk, or null when the file isn't a WAV. */
    private static byte[] wavData(byte[] file) {
        ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {
            return null; // not "RIFF" ... "WAVE"
        }
        int offset = 12;
        while (offset + 8 <= file.length) {
            int id = buffer.getInt(offset);
            int size = buffer.getInt(offset + 4);
            if (id == 0x61746164) { // "data"
                return Arrays.copyOfRange(file, offset + 8, Math.min(file.length, offset + 8 + size));
            }
            offset += 8 + size + (size & 1);
        }
        return null;
    }

    @Implementation
    protected synchronized int native_startRead() {
        mReading = true;
        return 0;
    }

    @Implementation
    protected synchronized int native_readData(byte[] pData, int nLen) {
        if (mData == null || !mReading) {
            return 0;
        }
        if (mPosition >= mData.length) {
            if (!mFinished) {
                mFinished = true;
                NativeEngine.post(XEffectAudioReader.class, mWeakThis, EVENT_FINISH, 0, 0, null);
            }
            return -1;
        }
        int count = Math.min(Math.min(nLen, pData.length), mData.length - mPosition);
        System.arraycopy(mData, mPosition, pData, 0, count);
        mPosition += count;
        return count;
    }

    @Implementation
    protected synchronized int native_pauseRead() {
        mReading = false;
        return 0;
    }

    @Implementation
    protected synchronized int native_resumeRead() {
        mReading = true;
        return 0;
    }

    @Implementation
    protected synchronized int native_stopRead() {
        mReading = false;
        return 0;
    }

    @Implementation
    protected synchronized int native_release() {
        mData = null;
        mReading = false;
        return 0;
    }
}
