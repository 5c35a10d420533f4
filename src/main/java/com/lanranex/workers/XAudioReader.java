/*
 * Drives a native-backed audio reader: a caller registers an info listener, calls start with a
 * source path to open and start it, pulls audio with read, and controls it with pause, resume,
 * stop and release. Each call goes to the one shared XEffectAudioReader and returns its integer
 * result, which is logged when DEBUG is set.
 */
package com.lanranex.workers;

import android.util.Log;

import effect.XEffectAudioReader;
import effect.XEffectJniUtils;

/**
 * 音频读取模块
 *
 */
public class XAudioReader {
    private final static String TAG = "ZC_JAVA_" + XAudioReader.class.getSimpleName();
    private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
    XEffectAudioReader mEffectAudioReader = new XEffectAudioReader();

    public interface XAudioReaderInfoListener extends XEffectAudioReader.OnInfoListener {
    }

    /**
     * A null listener is stored here but not passed on to the reader, so the reader keeps whatever
     * listener it was given before.
     */
    private XAudioReaderInfoListener mListener = null;

    public XAudioReader(XAudioReaderInfoListener listener) {
        this.mListener = listener;
        if (this.mListener != null) {
            mEffectAudioReader.setOnInfoListener(this.mListener);
        }
    }

    public void setListener(XAudioReaderInfoListener listener) {
        this.mListener = listener;
        if (this.mListener != null) {
            mEffectAudioReader.setOnInfoListener(this.mListener);
        }
    }

    /**
     * Private, so start is the only path by which a source gets opened.
     */
    private int open(String fileId) {
        int res = mEffectAudioReader.open(fileId);
        if (DEBUG) {
            Log.i(TAG, "[open] res = " + res);
        }
        return res;
    }

    /**
     * A nonzero open result becomes -1 and is logged even without DEBUG, and the reader is then
     * not started. For example, open returning 3 makes start return -1. On success the reader's
     * start result is returned unchanged.
     */
    public int start(String audioSourcePath) {
        int res = open(audioSourcePath);
        if (res != 0) {
            Log.i(TAG, "[start] res = " + res);
            return -1;
        }
        res = mEffectAudioReader.start();
        if (DEBUG) {
            Log.i(TAG, "[start] res = " + res);
        }
        return res;
    }

    public int stop() {
        int res = mEffectAudioReader.stop();
        if (DEBUG) {
            Log.i(TAG, "[stop] res = " + res);
        }
        return res;
    }

    public int pause() {
        int res = mEffectAudioReader.pause();
        if (DEBUG) {
            Log.i(TAG, "[pause] res = " + res);
        }
        return res;
    }

    public int resume() {
        int res = mEffectAudioReader.resume();
        Log.i(TAG, "[resume] res = " + res);
        return res;
    }

    public int release() {
        int res = mEffectAudioReader.release();
        if (DEBUG) {
            Log.i(TAG, "[release] res = " + res);
        }
        return res;
    }

    public int getStatus() {
        return mEffectAudioReader.getStatus();
    }

    /**
     * 读取音频数据
     */
    public int read(byte[] obyte, int size) {
        return mEffectAudioReader.read(obyte, size);
    }
}
