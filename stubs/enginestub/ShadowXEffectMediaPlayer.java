package enginestub;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;

import effect.XEffectMediaPlayer;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the engine's player: open reads the MP4 header, and playing runs a clock thread
 * that posts the position every update period, then stop and end. Nothing is decoded or drawn:
 * a capture is the device's frame of the opened file, through MediaMetadataRetriever.
 */
@Implements(value = XEffectMediaPlayer.class, isInAndroidSdk = false)
public class ShadowXEffectMediaPlayer {
    private static final int EVENT_START = 1;
    private static final int EVENT_STOP = 2;
    private static final int EVENT_END = 3;
    private static final int EVENT_UPDATE_TIME = 4;
    private static final int EVENT_PREPARED = 7;

    @RealObject
    private XEffectMediaPlayer realPlayer;

    private Object mWeakThis;
    private String mFile;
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
        mFile = strFile;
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

    /** The frame at the time in seconds as RGBA bytes of the video size, or null. */
    @Implementation
    protected byte[] native_videoScreenCapture(float duration) {
        int[] colors = native_videoScreenCapture2(duration, mWidth, mHeight);
        if (colors == null) {
            return null;
        }
        byte[] frame = new byte[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            frame[i * 4] = (byte) (colors[i] >> 16);
            frame[i * 4 + 1] = (byte) (colors[i] >> 8);
            frame[i * 4 + 2] = (byte) colors[i];
            frame[i * 4 + 3] = (byte) (colors[i] >> 24);
        }
        return frame;
    }

    /**
     * The device's frame of the opened file at the time in seconds (-1: the clock's position),
     * scaled to the asked size as ARGB ints; null when the device has no frame there.
     */
    @Implementation
    protected int[] native_videoScreenCapture2(float duration, int width, int height) {
        double seconds;
        synchronized (this) {
            seconds = duration == -1 ? mPosition : duration;
        }
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(mFile);
            Bitmap frame = retriever.getFrameAtTime((long) (seconds * 1000000),
                    MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame == null) {
                return null;
            }
            int[] colors = new int[width * height];
            Bitmap.createScaledBitmap(frame, width, height, true).getPixels(colors, 0, width, 0, 0, width, height);
            return colors;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected int native_readAudio(byte[] audioData, int sizeInBytes) {
        return -100;
    }
}
