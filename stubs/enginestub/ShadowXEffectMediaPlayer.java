package enginestub;

import android.media.AudioTrack;

import effect.XEffectMediaPlayer;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the engine's player: open reads the MP4 header, and playing runs a clock thread
 * that posts the position every update period, then stop and end. Nothing is decoded or drawn.
 */
@Implements(value = XEffectMediaPlayer.class, isInAndroidSdk = false)
public class ShadowXEffectMediaPlayer {
    private static final int EVENT_START = 1;
    private static final int EVENT_STOP = 2;
    private static final int EVENT_END = 3;
    private static final int EVENT_UPDATE_TIME = 4;
    private static final int EVENT_PREPARED = 7;
    private static final int GREY = 0xff808080;

    @RealObject
    private XEffectMediaPlayer realPlayer;

    private Object mWeakThis;
    private float mPeriod = 1.0f;
    private double mTotalTime;
    private int mWidth;
    private int mHeight;
    private double mPosition;
    private boolean mPaused;
    private Thread mClock;

    @Implementation
    protected int native_setup(Object weakThis) {
        mWeakThis = weakThis;
        return 0;
    }

    @Implementation
    protected int native_release() {
        endClock();
        return 0;
    }

    @Implementation
    protected int native_setFrameParameters(int w, int h, long effect, int windowId, byte[] pcmdata) {
        return 0;
    }

    @Implementation
    protected int native_SetAudioTrack(AudioTrack audiotrackobj) {
        return 0;
    }

    @Implementation
    protected synchronized int native_setUpdateTimePeriod(float period) {
        mPeriod = period;
        return 0;
    }

    @Implementation
    protected int native_isSupportOpen(String strFile) {
        return NativeEngine.readMp4(strFile) == null ? -1 : 0;
    }

    @Implementation
    protected synchronized int native_open(String strFile) {
        NativeEngine.Mp4Header header = NativeEngine.readMp4(strFile);
        if (header == null) {
            return -1;
        }
        mWidth = header.width;
        mHeight = header.height;
        mTotalTime = header.duration;
        mPosition = 0;
        ReflectionHelpers.setField(realPlayer, "mWidth", header.width);
        ReflectionHelpers.setField(realPlayer, "mHeight", header.height);
        ReflectionHelpers.setField(realPlayer, "mAngle", header.angle);
        ReflectionHelpers.setField(realPlayer, "mTotalTime", header.duration);
        ReflectionHelpers.setField(realPlayer, "mChannals", header.channels);
        ReflectionHelpers.setField(realPlayer, "mAFmt", header.format);
        ReflectionHelpers.setField(realPlayer, "mSampleRate", header.sampleRate);
        ReflectionHelpers.setField(realPlayer, "mNativeContext", (int) NativeEngine.newHandle());
        NativeEngine.post(XEffectMediaPlayer.class, mWeakThis, EVENT_PREPARED, 0, 0, null);
        return 0;
    }

    @Implementation
    protected synchronized int native_start() {
        endClock();
        mPosition = 0;
        mPaused = false;
        NativeEngine.post(XEffectMediaPlayer.class, mWeakThis, EVENT_START, 0, 0, null);
        mClock = new Thread(this::tick, "player-clock-stand-in");
        mClock.start();
        return 0;
    }

    private void tick() {
        while (true) {
            float period;
            synchronized (this) {
                period = mPeriod;
            }
            try {
                Thread.sleep((long) (period * 1000));
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (Thread.currentThread() != mClock) {
                    return;
                }
                if (mPaused) {
                    continue;
                }
                mPosition = Math.min(mTotalTime, mPosition + period);
                if (mPosition >= mTotalTime) {
                    mClock = null;
                    NativeEngine.post(XEffectMediaPlayer.class, mWeakThis, EVENT_STOP, 0, 0, null);
                    NativeEngine.post(XEffectMediaPlayer.class, mWeakThis, EVENT_END, 0, 0, null);
                    return;
                }
                NativeEngine.post(XEffectMediaPlayer.class, mWeakThis, EVENT_UPDATE_TIME, 0, 0, mPosition);
            }
        }
    }

    private synchronized void endClock() {
        if (mClock != null) {
            mClock.interrupt();
            mClock = null;
        }
    }

    @Implementation
    protected synchronized int native_seek(float seekTime) {
        mPosition = Math.max(0, Math.min(mTotalTime, seekTime));
        return 0;
    }

    @Implementation
    protected synchronized int native_pause() {
        mPaused = true;
        return 0;
    }

    @Implementation
    protected synchronized int native_resume() {
        mPaused = false;
        return 0;
    }

    @Implementation
    protected int native_stop() {
        endClock();
        return 0;
    }

    @Implementation
    protected int native_close() {
        endClock();
        return 0;
    }

    /** A plain RGBA frame of the video size. */
    @Implementation
    protected byte[] native_videoScreenCapture(float duration) {
        byte[] frame = new byte[mWidth * mHeight * 4];
        Arrays.fill(frame, (byte) 0x80);
        return frame;
    }

    /** A plain ARGB frame of the asked size. */
    @Implementation
    protected int[] native_videoScreenCapture2(float duration, int width, int height) {
        int[] colors = new int[width * height];
        Arrays.fill(colors, GREY);
        return colors;
    }

    @Implementation
    protected int native_readAudio(byte[] audioData, int sizeInBytes) {
        return -100;
    }
}
