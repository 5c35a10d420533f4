/*
 * Thin wrapper around one XEffectMediaRecorderAudio. Start passes a file id and a config directory
 * straight to it, read pulls audio into a caller buffer, and pause, resume, stop and release
 * control it. Every method returns the recorder's integer result, which is logged when DEBUG is
 * set.
 */
package com.lanranex.workers;

import android.util.Log;

import effect.XEffectJniUtils;
import effect.XEffectMediaRecorderAudio;

public class XAudioRecorder {
    private final static String TAG = "ZC_JAVA_" + XAudioRecorder.class.getSimpleName();
    private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
    /**
     * Created with the wrapper and never replaced, so every call here acts on the same recorder.
     */
    XEffectMediaRecorderAudio mXEffectMediaRecorderAudio = new XEffectMediaRecorderAudio();

    public interface XAudioReaderInfoListener<T> extends XEffectMediaRecorderAudio.AudioRecorderInfoListener<T> {
    }

    /**
     * The raw listener type is accepted, so its type argument is not checked here. Null is ignored
     * rather than passed on, which leaves any earlier listener on the recorder in place.
     */
    public XAudioRecorder(XAudioReaderInfoListener listener) {
        if (listener != null) {
            mXEffectMediaRecorderAudio.setOnInfoListener(listener);
        }
    }

    public void setListener(XAudioReaderInfoListener listener) {
        if (listener != null) {
            mXEffectMediaRecorderAudio.setOnInfoListener(listener);
        }
    }

    /**
     * There is no separate open step here; start takes the file id itself.
     */
    public int start(String fileId, String configDir) {
        int res = mXEffectMediaRecorderAudio.start(fileId, configDir);
        if (DEBUG) {
            Log.i(TAG, "[start] res = " + res);
        }
        return res;
    }

    public int stop() {
        int res = mXEffectMediaRecorderAudio.stop();
        if (DEBUG) {
            Log.i(TAG, "[stop] res = " + res);
        }
        return res;
    }

    public int pause() {
        int res = mXEffectMediaRecorderAudio.pause();
        if (DEBUG) {
            Log.i(TAG, "[pause] res = " + res);
        }
        return res;
    }

    public int resume() {
        int res = mXEffectMediaRecorderAudio.resume();
        if (DEBUG) {
            Log.i(TAG, "[resume] res = " + res);
        }
        return res;
    }

    public int release() {
        int res = mXEffectMediaRecorderAudio.release();
        if (DEBUG) {
            Log.i(TAG, "[release] res = " + res);
        }
        return res;
    }

    public int getStatus() {
        return mXEffectMediaRecorderAudio.getStatus();
    }


    public int read(byte[] obyte, int size) {
        return mXEffectMediaRecorderAudio.read(obyte, size);
    }
}
