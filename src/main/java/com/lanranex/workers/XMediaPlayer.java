/*
 * Plays video through one of two backends chosen once in the constructor: the plugin-based
 * XEffectMediaPlayer when a plugin is mounted and allowed, otherwise the system-backed
 * AMediaPlayer. Nearly every public method asks mPluginUtils.isUseablePluginPlay() and forwards to
 * the matching backend, returning 0, -1, false or null when neither backend exists. Backend
 * callbacks reach a single inner listener, which records the latest playback time and passes each
 * event on to the client listener with this XMediaPlayer in place of the backend. Construct the
 * player, set the listener, open a file, then play; play does nothing until isOpen is true.
 */
package com.lanranex.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.lanranex.local.AMediaPlayer;
import com.lanranex.utils.PluginUtils;

import effect.EffectType;
import effect.XEffectJniUtils;
import effect.XEffectMediaPlayer;
import effect.XEffects;
import effect.XMediaPlayerInterface;

/**
 * 视频播放器
 *
 */
public class XMediaPlayer implements XMediaPlayerInterface {

    private final static String TAG = "ZC_JAVA_" + XMediaPlayer.class.getSimpleName();
    private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
    /**
     * Starts at 0 and is written only by onUpdateTime; getCurrentTime reads it in plugin mode.
     */
    private double mCurrentSeconds; // 记录插件回调的当前时间，用于同步
    /**
     * The constructor creates exactly one of this field and mAMediaPlayer; the other stays null
     * for the life of the object.
     */
    private XEffectMediaPlayer mXEffectMediaPlayer;
    private AMediaPlayer mAMediaPlayer; // 当设备不支持XMediaPlayer 使用的播放器
    private Context mContext;
    /**
     * One instance is created per player and handed to whichever backend is built. Its methods all
     * check for a null mListener, so callbacks that arrive before setListener are dropped.
     */
    private XEffectMediaPlayerOnInfoListener mXeffectListener; // 底层播放器的回调监听器
    private XMediaPlayer.OnInfoListener mListener;
    private PluginUtils mPluginUtils; // 播放插件工具

    /**
     * Client-facing callbacks; each one receives this XMediaPlayer rather than the backend object.
     */
    public interface OnInfoListener {
        /** 播放器创建 */
        public void onSurfaceCreated(XMediaPlayer mediaPlayer);

        /** 准备播放 */
        public void onPreparedPlayer(XMediaPlayer mediaPlayer);

        /** 开始播放 */
        public void onStartPlayer(XMediaPlayer mediaPlayer);

        /** 停止播放 */
        public void onStopPlayer(XMediaPlayer mediaPlayer);

        /** 播放完成 */
        public void OnFinishPlayer(XMediaPlayer mediaPlayer);

        /**
         * 播放时间更新
         *
         * @param newPositionInSeconds
         *         新时间位置
         */
        public void onUpdateTime(XMediaPlayer mediaPlayer, double newPositionInSeconds);

        /**
         * 视频大小改变
         *
         * @param width
         *         视频宽度
         * @param height
         *         视频高度
         */
        public void onVideoSizeChanged(XMediaPlayer mediaPlayer, int width, int height);

        /**
         * 发生错误
         *
         * @param what
         *         错误码
         * @param extra
         *         额外错误码
         */
        public void onError(XMediaPlayer mediaPlayer, int what, int extra);
    }

    /**
     * Adds surface-created and error callbacks without arguments to the backend listener type. The
     * inner class implements it with Object as the type argument.
     */
    public interface XMediaPlayerInfoListener<T> extends XMediaPlayerInterface.OnInfoListener<T> {
        void onSurfaceCreated();

        void onError(int what, int extra);
    }

    /**
     * 将底层播放器的回调转发给 mListener
     */
    class XEffectMediaPlayerOnInfoListener implements XMediaPlayerInfoListener<Object> {
        /** 播放器创建 */
        @Override
        public void onSurfaceCreated() {
            if (DEBUG) {
                Log.i(TAG, "[onSurfaceCreated]");
            }
            if (mListener != null) {
                mListener.onSurfaceCreated(XMediaPlayer.this);
            }
        }

        /** 准备播放 */
        @Override
        public void onPreparedPlayer(Object mediaPlayer) {
            if (DEBUG) {
                Log.i(TAG, "[onPreparedPlayer]");
            }
            if (mListener != null) {
                mListener.onPreparedPlayer(XMediaPlayer.this);
            }
        }

        /** 开始播放 */
        @Override
        public void onStartPlayer(Object mediaPlayer) {
            if (DEBUG) {
                Log.i(TAG, "[onStartPlayer]");
            }
            if (mListener != null) {
                mListener.onStartPlayer(XMediaPlayer.this);
            }
        }

        /** 停止播放 */
        @Override
        public void onStopPlayer(Object mediaPlayer) {
            if (DEBUG) {
                Log.i(TAG, "[onStopPlayer]");
            }
            if (mListener != null) {
                mListener.onStopPlayer(XMediaPlayer.this);
            }
        }

        /** 播放完成 */
        @Override
        public void OnFinishPlayer(Object mediaPlayer) {
            if (DEBUG) {
                Log.i(TAG, "[onEndPlayer]");
            }
            if (mListener != null) {
                mListener.OnFinishPlayer(XMediaPlayer.this);
            }
        }

        /**
         * The time is stored before the client is notified, so a client that calls getCurrentTime
         * inside onUpdateTime already sees the new value in plugin mode.
         */
        @Override
        public void onUpdateTime(Object mediaPlayer, double maCurrTimestamp) {
            if (DEBUG) {
                Log.i(TAG, "[onUpdateTime] maCurrTimestamp:" + maCurrTimestamp);
            }
            mCurrentSeconds = maCurrTimestamp;
            if (mListener != null) {
                mListener.onUpdateTime(XMediaPlayer.this, maCurrTimestamp);
            }
        }

        @Override
        public void onError(int Error, int Extra) {

            if (DEBUG) {
                Log.i(TAG, "[onError] what:" + Error + ",extra:" + Extra);
            }
            if (mListener != null) {
                mListener.onError(XMediaPlayer.this, Error, Extra);
            }
        }

        @Override
        public void onVideoSizeChanged(Object mediaPlayer, int width, int height) {
            if (mListener != null) {
                mListener.onVideoSizeChanged(XMediaPlayer.this, width, height);
            }
        }
    }

    /**
     * Passes false for use_plugin, so the plugin request is turned off before any backend is
     * chosen.
     */
    public XMediaPlayer(Context context, XEffects effects) {
        this(context, effects, false);
    }

    /**
     * 防做兼容，如果存在插件则可以使用，无插件这退化到Android系统自带的播放器
     *
     * @param context
     * @param xEffects
     *         播放效果
     * @param use_plugin
     *         true需要尝试使用播放插件，false强制不使用播放插件
     */
    public XMediaPlayer(Context context, XEffects xEffects, boolean use_plugin) {
        this.mContext = context;
        mPluginUtils = new PluginUtils();
        mXeffectListener = new XEffectMediaPlayerOnInfoListener();
        // A caller's true is overridden when no plugin is mounted, so the plugin is requested only
        // if the caller asks for it and a plugin is present.
        if (!PluginUtils.isPluginMounted()) { // 不存在播放插件则不使用
            use_plugin = false;
        }
        mPluginUtils.setAllowablePluginPlay(use_plugin); // 使用插件优先加载插件
        // The backend is decided by isUseablePluginPlay after the allowance is set. Later methods
        // repeat the same check to pick which backend to call.
        if (mPluginUtils.isUseablePluginPlay()) { // 插件存在需要
            Log.i(TAG, "[XMediaPlayer] user plugin");
            mXEffectMediaPlayer = new XEffectMediaPlayer(context);
            mXEffectMediaPlayer.setOnInfoListener(mXeffectListener);
            // The same inner listener serves as both the info listener and the surface listener,
            // so surface creation also reaches mListener.
            mXEffectMediaPlayer.setSurfaceListener(mXeffectListener);
            mXEffectMediaPlayer.setEffects(xEffects);
            mXEffectMediaPlayer.setParameters();
        } else { // 插件不存在
            Log.i(TAG, "[XMediaPlayer] not user plugin");
            mAMediaPlayer = new AMediaPlayer(context);
            // Only the info listener is set here; no surface listener is registered on this
            // backend.
            mAMediaPlayer.setOnInfoListener(mXeffectListener);
        }
    }

    /** 使用播放器插件进行播放 */
    public boolean usePlugin() {
        return mPluginUtils.isUseablePluginPlay();
    }

    /**
     * Can be called at any time, because the inner listener reads this field on each callback. A
     * new listener takes effect from the next event, and null stops events from being forwarded.
     */
    public void setListener(XMediaPlayer.OnInfoListener listener) {
        this.mListener = listener;
    }

    /** 设置滤镜 */
    public void setEffects(XEffects newEffects) {
        // Has no effect in system-player mode, because mXEffectMediaPlayer is null there.
        if (mXEffectMediaPlayer != null) {
            mXEffectMediaPlayer.setEffects(newEffects);
        }
    }

    /** 设置缓冲进度监听，仅系统播放器有效 */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        // Registered only on the system player; ignored when the plugin is in use.
        if (mAMediaPlayer != null) {
            mAMediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        }
    }

    public View getXSurfaceView() {
        // In plugin mode mXEffectMediaPlayer is used without a null check, relying on the
        // constructor having built it when this check held. Null is returned with an error log
        // when neither backend exists.
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.getXSurfaceView();
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getXSurfaceView();

        } else {
            Log.e(TAG, "getXSurfaceView is null");
            return null;
        }
    }

    public void hideVideoSurfaceView() {
        if (DEBUG) {
            Log.i(TAG, "[hideVideoSurfaceView]");
        }
        if (mPluginUtils.isUseablePluginPlay()) {
            mXEffectMediaPlayer.hideVideoSurfaceView();
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.hideVideoSurfaceView();
        } else {
            Log.e(TAG, "getXSurfaceView is null");
        }
    }

    public void showVideoSurfaceView() {
        if (DEBUG) {
            Log.i(TAG, "[showVideoSurfaceView]");
        }
        if (mPluginUtils.isUseablePluginPlay()) {
            mXEffectMediaPlayer.showVideoSurfaceView();
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.showVideoSurfaceView();
        } else {
            Log.e(TAG, "getXSurfaceView is null");
        }
    }

    public EffectType.PreviewMode getCurrentSurfaceViewMode() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.getCurrentSurfaceViewMode();
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getCurrentSurfaceViewMode();

        } else {
            return null;
        }
    }

    public void setCurrentSurfaceViewMode(EffectType.PreviewMode currentMode) {
        // Nothing happens when neither backend exists; the matching getter returns null in that
        // case.
        if (mPluginUtils.isUseablePluginPlay()) {
            mXEffectMediaPlayer.setCurrentSurfaceViewMode(currentMode);
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.setCurrentSurfaceViewMode(currentMode);
        }
    }

    public boolean isSupportOpen(String filePath) {
        boolean support = false;
        // The system player is never asked; without the plugin, every path is reported as
        // unsupported.
        if (mPluginUtils.isUseablePluginPlay()) {
            support = mXEffectMediaPlayer.isSupportOpen(filePath);
        } else {
            support = false;
        }
        Log.i(TAG, "[isSupportOpen] support:" + support);
        return support;
    }

    public int open(String fileName) {
        Log.e("", "### MediaPlayer" + ".open(" + fileName + ")");
        int res = 0;
        // The plugin opens the file, while the system player prepares it. -1 comes back only if
        // neither backend exists.
        if (mPluginUtils.isUseablePluginPlay()) {
            res = mXEffectMediaPlayer.open(fileName);
        } else if (mAMediaPlayer != null) {
            res = mAMediaPlayer.prepare(fileName);
        } else {
            res = -1;
        }
        return res;
    }

    public void play() {
        if (DEBUG) {
            Log.i(TAG, "[play]");
        }
        // Silently ignored when nothing is open. For the system player, open means a status other
        // than 0.
        if (!isOpen()) {
            return;
        }
        if (mPluginUtils.isUseablePluginPlay()) {
            mXEffectMediaPlayer.play();
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.play();

        }
    }

    public void seek(double seekMSec) {
        if (mPluginUtils.isUseablePluginPlay()) {
            // The plugin takes a float, so the double is narrowed; the system player gets the
            // double unchanged.
            mXEffectMediaPlayer.seek((float) seekMSec);
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.seek(seekMSec);
        }
    }

    public Bitmap videScreenCapture(double seekMSec, int width, int height) {
        if (mPluginUtils.isUseablePluginPlay()) {
            // Both backends receive the position narrowed to float; null is returned when neither
            // exists.
            return mXEffectMediaPlayer.videScreenCapture((float) seekMSec, width, height);
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.videScreenCapture((float) seekMSec, width, height);

        } else {
            return null;
        }
    }

    public void stop() {
        // The plugin path also closes the file after stopping it, while the system path only stops
        // it.
        if (mPluginUtils.isUseablePluginPlay()) {
            mXEffectMediaPlayer.stop();
            mXEffectMediaPlayer.close();
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.stop();
        }
    }

    public void pause() {
        // Pause is skipped unless isPlaying is true, and resume below is skipped unless isPause is
        // true, so a second pause while already paused never reaches the backend.
        if (!isPlaying())
            return;
        if (mPluginUtils.isUseablePluginPlay()) {
            mXEffectMediaPlayer.pause();
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.pause();
        }
    }

    public void resume() {
        if (!isPause())
            return;

        if (mPluginUtils.isUseablePluginPlay()) {
            mXEffectMediaPlayer.resume();
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.resume();
        }
    }

    public void release() {
        // The plugin is stopped before it is released; the system player is released directly.
        if (mPluginUtils.isUseablePluginPlay()) {
            mXEffectMediaPlayer.stop();
            mXEffectMediaPlayer.release();
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.release();
        }
    }

    public int getStatus() {
        if (mPluginUtils.isUseablePluginPlay()) {
            // Falls back to 0 if the plugin player is missing, the same result as when no backend
            // exists.
            return mXEffectMediaPlayer != null ? mXEffectMediaPlayer.getStatus() : 0;
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getStatus();
        } else {
            return 0;
        }
    }

    public boolean isOpen() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.isOpen();
        } else if (mAMediaPlayer != null) {
            // System status codes are read directly: nonzero counts as open here, 2 as playing in
            // isPlaying and 4 as paused in isPause.
            return mAMediaPlayer.getStatus() != 0;
        } else {
            return false;
        }
    }

    public boolean isPlaying() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.isPlaying();
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getStatus() == 2;
        } else {
            return false;
        }
    }

    public boolean isPause() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.isPause();
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getStatus() == 4;
        } else {
            return false;
        }
    }

    public double getTotalTime() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.getTotalTime();
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getTotalTime();
        } else {
            return 0;
        }
    }

    public double getCurrentTime() {
        if (mPluginUtils.isUseablePluginPlay()) {
            // Returns the last value pushed by onUpdateTime rather than asking the plugin. It
            // therefore stays at 0 until the first callback and keeps its value between callbacks.
            return mCurrentSeconds;// 用返回的时间来同步时间戳
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getCurrentTime();
        } else {
            return 0;
        }
    }

    public void setUpdateTimePeriod(float period) {
        if (mPluginUtils.isUseablePluginPlay()) {
            mXEffectMediaPlayer.setUpdateTimePeriod(period);
        } else if (mAMediaPlayer != null) {
            mAMediaPlayer.setUpdateTimePeriod(period);
        }
    }

    /**
     * Plugin sizes come from getWidth and getHeight, and system sizes from getVideoWidth and
     * getVideoHeight. Both this method and getVideoHeight give 0 when no backend exists.
     */
    public int getVideoWith() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.getWidth();
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getVideoWidth();
        } else {
            return 0;
        }
    }

    public int getVideoHeight() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.getHeight();
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getVideoHeight();
        } else {
            return 0;
        }
    }

    public int getVideoAngle() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.getAngle();
        } else if (mAMediaPlayer != null) {
            return mAMediaPlayer.getAngle();
        } else {
            return 0;
        }
    }

    /** 现在只能针对xMediaPlayer来添加，Android自带播放无法支持 */
    public int getChannels() {
        // Channels, sample rate and bits per channel are read only from the plugin. In
        // system-player mode these return -1, unlike the 0 that the other getters return when
        // there is no backend.
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.getchannels();
        } else {
            return -1;
        }
    }

    public int getSampleRate() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.getsamplerate();
        } else {
            return -1;
        }
    }

    public int getBitsPerChannel() {
        if (mPluginUtils.isUseablePluginPlay()) {
            return mXEffectMediaPlayer.getbitsperchannel();
        } else {
            return -1;
        }
    }
}
