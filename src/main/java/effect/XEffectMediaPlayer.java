/*
 * Plays a media file through a native player, exposes its video frames on a GL layer inside a
 * preview frame layout, and reports playback events to a listener. Callers go through open, play,
 * pause, resume, seek, stop, close and release, each guarded by the mPlayStatus state machine
 * under the object lock. The native side calls back through postEventFromNative, which queues
 * events onto EventHandler on a looper thread; handled events update listeners, request GL redraws
 * or mark the player stopped. An inner EffectAudioTrack owns the Android AudioTrack and, in the
 * Java-fed audio mode, a thread that pulls PCM from native code into it.
 */
package effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanranex.wedget.XWgPreviewFrameLayout;
import com.lanranex.workers.XMediaPlayer;

import java.lang.ref.WeakReference;

public class XEffectMediaPlayer implements XMediaPlayerInterface{

    private final static String TAG = "ZC_JAVA_XEffectMediaPlayer";
    /**
     * Copied once from XEffectJniUtils when the class loads; it gates the verbose logging, while
     * error logs and the capture size log print regardless.
     */
    private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
    /**
     * When true, as set here, play, pause, resume, stop and seek leave the Java AudioTrack to the
     * native side. When false, they drive the track themselves and play starts the
     * PlayerAudioThread that feeds it.
     */
    private static boolean USE_C_PLAYER_SOURCE = true;

    static {
        XEffectJniUtils.loaderJni();
    }

    // --------------------------------------------------------------------------------
    // JAVA API
    // --------------------------------------------------------------------------------
    private Context mContext;
    public void setOnInfoListener(XMediaPlayerInterface.OnInfoListener listener) {
        this.mOnInfoListener = listener;
    }

    public void setSurfaceListener(XMediaPlayer.XMediaPlayerInfoListener l) {
        if (mGLLayer != null) {
            mGLLayer.setSurfaceListener(l);
        }
    }

    public View getXSurfaceView() {
        return mXPreviewFrameLayout;
    }

    public void hideVideoSurfaceView() {
        if (DEBUG) {
            Log.i(TAG, "[hideVideoSurfaceView] mAddSurfaceView:" + mAddSurfaceView);
        }
        if (mAddSurfaceView) {
            mAddSurfaceView = false;
            mGLLayer.setVisibility(View.INVISIBLE);
        }
    }

    public void showVideoSurfaceView() {
        if (DEBUG) {
            Log.i(TAG, "[showVideoSurfaceView] mAddSurfaceView:" + mAddSurfaceView);
        }
        if (!mAddSurfaceView) {
            mAddSurfaceView = true;
            if (mGLLayer != null) {
                mGLLayer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setCurrentSurfaceViewMode(EffectType.PreviewMode previewMode) {
        mXPreviewFrameLayout.setPreivewMode(previewMode);
    }

    public EffectType.PreviewMode getCurrentSurfaceViewMode() {
        return mXPreviewFrameLayout.getPreviewMode();
    }

    private XMediaPlayerInterface.OnInfoListener mOnInfoListener;
    /**
     * The order matters: the AudioTrack wrapper exists before initMediaPlayer, and native_setup
     * runs there before any GL layer or view is built. The layer starts at a 1x1 placeholder size
     * that open later replaces with the real video size.
     */
    public XEffectMediaPlayer(Context con)
    {
        // These assignments run after the field initializers, so they replace the 0 defaults set
        // lower in the class.
        mWidth  = 1;
        mHeight = 1;

        mEffectAudioTrack = new EffectAudioTrack();
        initMediaPlayer();

        mContext = con;

        mGLLayer = new XGLLayer(mContext, mWidth, mHeight, true);
        mGLLayer.changeRotation(0);
        mXPreviewFrameLayout = new XWgPreviewFrameLayout(con);
        mXPreviewFrameLayout.setPreivewMode(EffectType.PreviewMode.V_SHOW_MODLE_16P9);
        mXPreviewFrameLayout.setSurfaceView(mGLLayer);

        ViewGroup.LayoutParams layer_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mXPreviewFrameLayout.addView(mGLLayer, layer_params);
        mAddSurfaceView = true;

        Log.i(TAG, "[XEffectMediaPlayer] USE_C_PLAYER_SOURCE:" + USE_C_PLAYER_SOURCE);
    }
    //音频参数
    public final static int JAVA_CHANNEL_OUT_STEREO = 12; //2 channels.
    /**
     * The values 12 and 4 equal Android's AudioFormat.CHANNEL_OUT_STEREO and CHANNEL_OUT_MONO
     * masks; getchannels maps mChannals back to a channel count with them.
     */
    public final static int JAVA_CHANNEL_OUT_MONO = 4; //1 channel.
    private String mfileName;

    private int mWidth = 0;
    private int mHeight = 0;
    private int mAngle   = 0;

    /**
     * open reads these audio fields right after native_open. initAudio treats a zero in any of
     * them as "no audio track".
     */
    private int mChannals = 0;
    private int mAFmt     = 0;
    private int mSampleRate = 0;

    private double mCurrTimestamp;
    private double mTotalTime;
    public XEffects mEffects = null;
    private XGLLayer mGLLayer = null;
    private XWgPreviewFrameLayout mXPreviewFrameLayout;
    private boolean mAddSurfaceView;

    private static final int MEDIA_PLAYER_STATUS_CLOSE = 0;
    private static final int MEDIA_PLAYER_STATUS_OPENED = 1;
    private static final int MEDIA_PLAYER_STATUS_PLAYING = 2;
    private static final int MEDIA_PLAYER_STATUS_STOPED = 3;
    private static final int MEDIA_PLAYER_STATUS_PAUSED = 4;
    /**
     * State transitions: CLOSE to OPENED by open; OPENED or STOPED to PLAYING by play; PLAYING to
     * PAUSED by pause and back by resume. stop and auto_stop take PLAYING or PAUSED to STOPED.
     * close takes OPENED or STOPED back to CLOSE.
     */
    public int mPlayStatus = MEDIA_PLAYER_STATUS_CLOSE;

    private EffectAudioTrack mEffectAudioTrack;

    /**
     * Installed by initMediaPlayer as the default listener; apart from logging, it only keeps
     * mCurrTimestamp current. A listener set later through setOnInfoListener replaces it, and from
     * then on mCurrTimestamp stops updating.
     */
    class MyOnInfoListener implements XMediaPlayerInterface.OnInfoListener<XEffectMediaPlayer> {

        @Override
        public void onPreparedPlayer(XEffectMediaPlayer composer) {
            if (DEBUG) Log.i(TAG, "[onPreparedPlayer]");
        }
        @Override
        public void onStartPlayer(XEffectMediaPlayer composer) {
            if (DEBUG) Log.i(TAG, "[onStartPlayer]");
        }
        @Override
        public void onStopPlayer(XEffectMediaPlayer composer) {
            if (DEBUG) Log.i(TAG, "[onStopPlayer]");
        }
        @Override
        public void OnFinishPlayer(XEffectMediaPlayer composer) {
            if (DEBUG) Log.i(TAG, "[onEndPlayer]");
        }
        @Override
        public void onUpdateTime(XEffectMediaPlayer composer, double currTimestamp) {
            if (DEBUG) Log.i(TAG, "[onUpdateTime] maCurrTimestamp:" + currTimestamp);
            mCurrTimestamp = currTimestamp;
        }
        @Override
        public void onVideoSizeChanged(XEffectMediaPlayer composer, int width, int height) {
            if (DEBUG) Log.i(TAG, "[onVideoSizeChanged] w:" + width + ",h:" + height);
        }
    };

    /**
     * Only stores the reference; the native side sees the effect list solely through
     * setParameters, which open calls.
     */
    public void setEffects(XEffects ve) {
        if (DEBUG) Log.i(TAG, "setEffects effects:" + ve);
        mEffects = ve;
    }

    public XEffects getEffects() {
        return mEffects;
    }

    public GLLayerInterface getGLLayer() {
        return mGLLayer;
    }

    /**
     * Sends the current size, the native effect list handle and the GL layer's native context to
     * the native player. The handle is 0 when no effects are set, and the window id is 0 when
     * there is no GL layer. The PCM argument is always null from here.
     */
    public int setParameters()
    {
        long nativeEffectList = 0;
        if(mEffects!= null){
            nativeEffectList = mEffects.mNativeEffectList;
        }
        int windowid = 0;
        if (mGLLayer != null)
            windowid = mGLLayer.getNativeContext();

        if (DEBUG) Log.i(TAG, "setParameters effectId:" + nativeEffectList);

        return native_setFrameParameters(mWidth, mHeight, nativeEffectList, windowid, null);
    }

    /**
     * Asks the native side only while the player is closed; in any other state it answers true
     * without checking the file.
     */
    public boolean isSupportOpen(String filename) {
        if (DEBUG) Log.i(TAG, "isSupportOpen:" + filename + ",mPlayStatus:" + mPlayStatus);
        if (mPlayStatus == MEDIA_PLAYER_STATUS_CLOSE) {
            int res = native_isSupportOpen(filename);
            if (res < 0) {
                return false;
            }
        }
        return true;
    }

    // open a file
    public int open(String filename)
    {
        // open refuses any state but CLOSE, so a second file needs close first. After native_open
        // succeeds, the GL layer, the preview aspect ratio, the listener and the audio track are
        // all sized from the fields just read. setParameters runs last so the native player gets
        // the final size and effects.
        synchronized(this) {
            if (mPlayStatus == MEDIA_PLAYER_STATUS_PAUSED
                    || mPlayStatus == MEDIA_PLAYER_STATUS_PLAYING
                    || mPlayStatus == MEDIA_PLAYER_STATUS_OPENED
                    || mPlayStatus == MEDIA_PLAYER_STATUS_STOPED) {
                if (DEBUG) Log.i(TAG, "this file has opened.");
                return -1;
            }

            if(DEBUG)Log.i(TAG,"[open]filename:"+filename);
            mfileName = filename;

            if(DEBUG)Log.i(TAG,"open:"+filename);
            int nret = native_open(filename);
            if(DEBUG){
                Log.i(TAG,"mFileId="+mNativeContext
                        +" mVideoWidth = "+mWidth+" mVideoHeight = "+ mHeight
                        +"\r\nmChannals="+mChannals+" mAFmt="+mAFmt+" mSampleRate="+mSampleRate);
            }
            if(nret != 0)
            {
                if (DEBUG) Log.i(TAG, "native_open error.");
                return -1;
            }

            // A failed native_open returns before this line, leaving the state CLOSE so open can
            // be retried.
            mPlayStatus = MEDIA_PLAYER_STATUS_OPENED;

            if(mGLLayer!=null)
                mGLLayer.resetVideoSize(mWidth,mHeight);
            if (mXPreviewFrameLayout != null) {
                // Example: a 1920x1080 file gives an aspect ratio of 1920.0 / 1080 = 1.777...
                mXPreviewFrameLayout.setAspectRation((double) mWidth / mHeight);
            }

            if(mOnInfoListener!=null)
                mOnInfoListener.onVideoSizeChanged(this, mWidth, mHeight);

            // initAudio first releases any track from an earlier open. With a zero sample rate,
            // channel mask or format it leaves the track null, and that null is what
            // native_SetAudioTrack then receives.
            mEffectAudioTrack.initAudio(mSampleRate, mChannals, mAFmt);
            native_SetAudioTrack(mEffectAudioTrack.getAudioTrack());
            setParameters();
            return 0;
        }
    }

    /**
     * Starts from OPENED or also from STOPED, so a stopped file can be replayed without reopening.
     * The state flips to PLAYING before native_start, even if native_start then reports a failure.
     * Any other state returns -1.
     */
    public int play(){

        synchronized(this) {
            int res = -1;
            if (DEBUG) Log.i(TAG, "play-->mPlayStatus:" + mPlayStatus + ",USE_C_PLAYER_SOURCE:" + USE_C_PLAYER_SOURCE);

            if (MEDIA_PLAYER_STATUS_OPENED == mPlayStatus
                    || MEDIA_PLAYER_STATUS_STOPED == mPlayStatus) {

                mPlayStatus = MEDIA_PLAYER_STATUS_PLAYING;
                if (!USE_C_PLAYER_SOURCE) {
                    mEffectAudioTrack.play();
                }
                res = native_start();
            }
            return res;
        }
    }

    /**
     * Only a PLAYING player pauses; the native player is paused before the Java track, and other
     * states return -1.
     */
    public int pause()
    {
        synchronized(this) {
            int res = -1;
            if(DEBUG)Log.i(TAG,"pause");
            if(MEDIA_PLAYER_STATUS_PLAYING == mPlayStatus ){
                mPlayStatus = MEDIA_PLAYER_STATUS_PAUSED;

                res = native_pause();
                if (!USE_C_PLAYER_SOURCE) {
                    mEffectAudioTrack.pause();
                }
            }
            return res;
        }
    }

    /**
     * The Java track restarts before the native player resumes; only a PAUSED player moves back to
     * PLAYING, other states return -1.
     */
    public int resume() {
        if(DEBUG)Log.i(TAG,"resume");
        synchronized(this) {
            int res = -1;
            if (MEDIA_PLAYER_STATUS_PAUSED == mPlayStatus) {
                if (!USE_C_PLAYER_SOURCE) {
                    mEffectAudioTrack.resume();
                }
                res = native_resume();
                mPlayStatus = MEDIA_PLAYER_STATUS_PLAYING;
            }
            return res;
        }
    }

    /**
     * Seeking is allowed in every state except CLOSE. The state is checked before taking the lock,
     * and the seek itself runs under it.
     */
    public int seek(float seektime){
        int res = -1;
        if(DEBUG) Log.i(TAG,"seek offset:" + seektime);
        if(isPlaying() || isOpen() || isPause()) {

            synchronized (this) {
                res = native_seek(seektime);
                // Only a file with usable audio parameters has a track to flush.
                if (mEffectAudioTrack.getAudioTrack() != null && !USE_C_PLAYER_SOURCE) {
                    mEffectAudioTrack.flush();
                }
            }
        }

        return res;
    }

    // stop the play
    public int stop(){

        if(DEBUG)Log.i(TAG,"stop-->mPlayStatus:"+mPlayStatus);
        // Stopping moves the state to STOPED but keeps the file open; play may start it again, and
        // close frees it. OPENED and STOPED players return -1 here.
        synchronized(this) {
            int res = -1;
            if(DEBUG)Log.i(TAG,"stop-->mPlayStatus:"+mPlayStatus);
            if(MEDIA_PLAYER_STATUS_PLAYING == mPlayStatus
                    ||MEDIA_PLAYER_STATUS_PAUSED == mPlayStatus){
                if (!USE_C_PLAYER_SOURCE) {
                    mEffectAudioTrack.stop();
                }
                mPlayStatus = MEDIA_PLAYER_STATUS_STOPED;
                res = native_stop();
            }
            return res;
        }
    }

    /**
     * Runs when the native side reports a stop event. It mirrors stop's state change but skips
     * native_stop and always returns -1.
     */
    private int auto_stop() {
        synchronized (this) {
            int res = -1;
            if (DEBUG) Log.i(TAG, "auto_stop-->mPlayStatus:" + mPlayStatus);
            if (MEDIA_PLAYER_STATUS_PLAYING == mPlayStatus
                    || MEDIA_PLAYER_STATUS_PAUSED == mPlayStatus) {
                if (!USE_C_PLAYER_SOURCE) {
                    mEffectAudioTrack.stop();
                }
                mPlayStatus = MEDIA_PLAYER_STATUS_STOPED;
            }
            return res;
        }
    }

    /**
     * Closing needs STOPED or OPENED, so a playing or paused player must be stopped first;
     * otherwise nothing is freed and -1 is returned.
     */
    public int close()
    {
        if(DEBUG)Log.i(TAG,"close-->mPlayStatus:"+mPlayStatus);
        synchronized(this) {
            int res = -1;
            if(DEBUG)Log.i(TAG,"stop-->mPlayStatus:"+mPlayStatus);
            if(MEDIA_PLAYER_STATUS_STOPED == mPlayStatus || MEDIA_PLAYER_STATUS_OPENED == mPlayStatus){
                mEffectAudioTrack.release();
                res = native_close();
                mPlayStatus = MEDIA_PLAYER_STATUS_CLOSE;
            }
            return res;
        }
    }

    /**
     * stop and close each check the state themselves, so from PLAYING or PAUSED this goes through
     * STOPED to CLOSE, and from OPENED straight to CLOSE. The track release repeats close's
     * harmlessly, since release handles a null track. The state is forced to CLOSE at the end
     * whatever the native calls returned.
     */
    public void release() {
        if (DEBUG) Log.i(TAG, "release");
        stop();
        close();
        native_release();
        mEffectAudioTrack.release();
        if (mEffects != null) {
            mEffects.release();
        }
        mPlayStatus = MEDIA_PLAYER_STATUS_CLOSE;
    }

    public Bitmap videScreenCapture(float offsetDur, int inWidth, int inHeight)
    {

        // A width or height of 0 or less falls back to the video's own size, so (0, 0) asks for a
        // full-size frame.
        int outWidth = inWidth > 0 ? inWidth : mWidth;
        int outHeight =  inHeight > 0 ? inHeight : mHeight;
        float sourceRatio = (float) mWidth / mHeight;

        // Fits the output box at the source aspect ratio: a box narrower than the source keeps
        // its width and derives the height, a wider one keeps its height and derives the width.
        // Example: a 1280x720 source asked for 1280x360 gives (int)(360 * 1.777... + 0.5) = 640
        // by 360.
        if (outWidth < outHeight * sourceRatio) {
            outHeight = (int)(outWidth / sourceRatio + 0.5);
        }else {
            outWidth = (int)(outHeight * sourceRatio + 0.5);
        }

        Bitmap resultBitmap = null;
        // Another example of the fit above: a 640x640 box on a 1280x720 source gives (int)(640 /
        // 1.777... + 0.5) = 360, so 640x360 is requested. A null array means the native capture
        // failed, and null is returned.
        int[] colors = native_videoScreenCapture2(offsetDur, outWidth, outHeight);
        if (colors == null) {
            Log.e(TAG, "[videScreenCapture] colors is null");
            return resultBitmap;
        }

        Log.i(TAG, "colors:" + colors.length + ",dstWidth:" +
                outWidth + ",dstHeight:" + outHeight+",scale:"+sourceRatio);
        // The native array is taken as one ARGB_8888 colour per pixel, row by row, for exactly
        // outWidth by outHeight pixels.
        resultBitmap =  Bitmap.createBitmap(colors, outWidth, outHeight, Bitmap.Config.ARGB_8888);

        return resultBitmap;
    }

    /**
     * judge to play
     *
     * @return if play return true,else return false
     */
    public Boolean isPlaying()
    {
        if(mPlayStatus == MEDIA_PLAYER_STATUS_PLAYING)
            return true;
        else
            return false;
    }

    /**
     * True for every state but CLOSE, so OPENED, PLAYING, PAUSED and STOPED all count as open.
     */
    public Boolean isOpen()
    {
        if(mPlayStatus != MEDIA_PLAYER_STATUS_CLOSE)
            return true;
        else
            return false;
    }

    public Boolean isPause()
    {
        if(mPlayStatus == MEDIA_PLAYER_STATUS_PAUSED)
            return true;
        else
            return false;
    }

    public int getStatus(){
        return mPlayStatus;
    }

     /**
      * Returns the field as it stands; no Java code here assigns mTotalTime.
      */
     public double getTotalTime()
    {
        if(DEBUG)Log.i(TAG,"getTotalTime mTotalTime:"+mTotalTime);
        return mTotalTime;
    }

     /**
      * Sets, in the native player, the period between time updates; these arrive as
      * MEDIA_PLAYER_EVENT_UPDATE_TIME events.
      */
     public void setUpdateTimePeriod(float lUpdatePeriod)
    {
        native_setUpdateTimePeriod(lUpdatePeriod);
    }

    public int getWidth()
    {
        return  mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public int getAngle()
    {
        return mAngle;
    }

    /**
     * Any mask other than the mono one, including 0 before open, reports 2 channels.
     */
    public int getchannels()
    {
        if(mChannals== JAVA_CHANNEL_OUT_MONO)
            return 1;
        return 2;
    }

    /**
     * Only PCM 8-bit maps to 8; 16-bit and any other or unset format report 16.
     */
    public int getbitsperchannel()
    {
        if(mAFmt==AudioFormat.ENCODING_PCM_16BIT)
            return 16;
        else if(mAFmt==AudioFormat.ENCODING_PCM_8BIT)
            return 8;
        else
            return 16;
    }

    public int getsamplerate()
    {
        return mSampleRate;
    }

    /**
     * Wraps at most one AudioTrack at a time. isStart controls the feeding thread's loop, and
     * mLock serialises each native read and write that thread does.
     */
    class EffectAudioTrack {
        private boolean isStart;
        private boolean isSeek;
        private boolean isPause;
        private AudioTrack mAudioTrack;
        private Thread mAudioThread;
        private Object mLock = new Object();
        private int mMinBufSize;

        private void initAudio(int SampleRate, int Channals, int AFmt) {
            release();
            // A zero parameter means the file has no usable audio; the track stays null after the
            // release above, and every other method here then does nothing.
            if (SampleRate == 0 || Channals == 0 || AFmt == 0) {
                return;
            }

            // The stream buffer is the platform minimum for this rate, channel mask and format;
            // PlayerAudioThread also uses this size for each read.
            mMinBufSize = AudioTrack.getMinBufferSize(SampleRate,
                    Channals,
                    AFmt);//精度

            //创建AudioTrack
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    SampleRate,
                    Channals,
                    AFmt,
                    mMinBufSize,
                    AudioTrack.MODE_STREAM);
        }

        public AudioTrack getAudioTrack(){
            return mAudioTrack;
        }

        /**
         * The feeding thread is started only in the Java-fed mode; each call to play makes a new
         * thread.
         */
        public void play() {
            if (mAudioTrack != null) {
                mAudioTrack.play();//开始播放
                isStart = true;
                if (!USE_C_PLAYER_SOURCE) {
                    mAudioThread = new PlayerAudioThread();
                    mAudioThread.setPriority(Thread.NORM_PRIORITY);
                    mAudioThread.start();
                }
            }
        }

        public void pause() {
            if (mAudioTrack != null) {
                mAudioTrack.pause();
                isPause = true;
            }
        }

        public void resume() {
            if (mAudioTrack != null) {
                mAudioTrack.play();
                isPause = false;
            }
        }

        /**
         * Clearing isStart makes PlayerAudioThread leave its loop after its current read and
         * write.
         */
        public void stop() {
            if (mAudioTrack != null) {
                isStart = false;
                mAudioTrack.stop();//停止播放
            }
        }

        public void flush(){
            if(mAudioTrack != null){
                mAudioTrack.flush();
            }
        }

        /**
         * Safe to call repeatedly or with no track; it also clears isStart so any feeding thread
         * ends.
         */
        public void release() {
            isStart = false;
            if (mAudioTrack != null) {
                mAudioTrack.release();//release
            }
            mAudioTrack = null;
        }

        private void writeAudio(byte[] audioData, int sizeInBytes) {
            if (mAudioTrack != null) {
                mAudioTrack.write(audioData, 0, sizeInBytes);
            }
        }

        /**
         * Pulls PCM from the native player in blocks of mMinBufSize bytes and writes each into the
         * track; only positive sizes are written.
         */
        class PlayerAudioThread extends Thread {

            @Override
            public void run() {
                int readSize = mMinBufSize;
                byte data[] = new byte[readSize];
                int audioSize = 0;
                while (isStart) {
                    synchronized (mLock) {
                        audioSize = native_readAudio(data, readSize);
                        if (audioSize > 0) {
                            writeAudio(data, audioSize);
                        }
                        if (DEBUG) Log.i(TAG, "[PlayerAudioThread] audioSize:" + audioSize);
                        // A read result of -100 ends the thread at once; other zero or negative
                        // results are skipped, and the loop keeps polling while isStart holds.
                        if (audioSize == -100) {
                            break;
                        }
                    }
                }

                if (DEBUG) Log.i(TAG, "[PlayerAudioThread] end");
            }
        }

    }

    /**
     * The timestamp argument is not used; each frame event just asks the GL layer to render again.
     */
    private void onFrameDraw(int outTs){

        if(mGLLayer != null){

            mGLLayer.requestRender();
        }
    }

    // ---------------------------------------------------------------
    // jni - Java  API
    // ---------------------------------------------------------------
    public void initMediaPlayer() {
        // The default listener is set before any native event can arrive, so early events already
        // have a receiver.
        MyOnInfoListener myOnInfoListener = new MyOnInfoListener();
        setOnInfoListener(myOnInfoListener);
        // Events go to the looper of the constructing thread when it has one, else to the main
        // looper; with neither, mEventHandler stays null and native events are dropped.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // The native side keeps only a weak reference, so it does not hold this player alive;
        // postEventFromNative later receives that same reference back.
        native_setup(new WeakReference<XEffectMediaPlayer>(this));
    }

    // post_event in C
    private static void postEventFromNative(Object XEffectMediaPlayer_ref,
                                            int what,
                                            int arg1,
                                            int arg2,
                                            Object obj)
    {
        // If the player has already been garbage collected, the event is discarded.
        XEffectMediaPlayer mp = (XEffectMediaPlayer)((WeakReference)XEffectMediaPlayer_ref).get();
        if (mp == null) {
            return ;
        }

        if (mp.mEventHandler != null) {
            // Moves the event from the native caller's thread onto the handler's looper, keeping
            // what, arg1, arg2 and obj unchanged.
            Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(m);
        }
    }

     private void sendMessage(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        mEventHandler.sendMessage(message);
    }

    // set up the MediaPlayer's interface
    private native int native_setup(Object XEffectMediaPlayer_this);
    private native int native_release();

    // set the parametters of android surface and effect
    private native int native_setFrameParameters(int w, int h,long
            long_effect, int WindowID, byte[] pcmdata);
    private native int native_SetAudioTrack(AudioTrack audiotrackobj);
    private native int native_setUpdateTimePeriod(float period);

    // open and play
    private native int native_isSupportOpen(String strFile);
    private native int native_open(String strFile);
    private native int native_start();
    private native int native_seek(float seekTime);

    // pause and resume
    private native int native_pause();
    private native int native_resume();

    // stop and close
    private native int native_stop();
    private native int native_close();

    // get a pcm data of screenCapture
    private native byte[] native_videoScreenCapture(float duration);
    private native int[] native_videoScreenCapture2(float duration, int width, int height);

    private native int native_readAudio(byte[] audioData, int sizeInBytes);


    private int mNativeContext; // accessed by native methods
    private EventHandler mEventHandler;

    // some events send ot JAVA
    private class EventHandler extends Handler {

        /**
         * Event codes as sent by the native player in the what field of postEventFromNative.
         */
        private static final int MEDIA_PLAYER_EVENT_START = 1;
        private static final int MEDIA_PLAYER_EVENT_STOP = 2;
        private static final int MEDIA_PLAYER_EVENT_END = 3;
        private static final int MEDIA_PLAYER_EVENT_UPDATE_TIME = 4;
        private static final int MEDIA_PLAYER_EVENT_FRAME_DRAW = 5;
        private static final int MEDIA_PLAYER_EVENT_AUDIO_DATA = 6;
        private static final int MEDIA_PLAYER_EVENT_PREPARED = 7;

        private XEffectMediaPlayer mXEffectMediaPlayer;

        public EventHandler(XEffectMediaPlayer mp, Looper looper) {
            super(looper);
            mXEffectMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            if(DEBUG)
                Log.i(TAG,"handleMessage:"+msg.what+",msg.obj:"+msg.obj);

            switch (msg.what) {
                case MEDIA_PLAYER_EVENT_START:
                    if (mOnInfoListener != null)
                        mOnInfoListener.onStartPlayer(mXEffectMediaPlayer);
                    return;

                // The state is set to STOPED before the listener runs, so the listener sees the
                // player already stopped and may call play or close.
                case MEDIA_PLAYER_EVENT_STOP:
                    auto_stop();
                    if (mOnInfoListener != null)
                      mOnInfoListener.onStopPlayer(mXEffectMediaPlayer);
                    return;

                case MEDIA_PLAYER_EVENT_END:
                    if (mOnInfoListener != null)
                        mOnInfoListener.OnFinishPlayer(mXEffectMediaPlayer);
                    return;

                case MEDIA_PLAYER_EVENT_UPDATE_TIME:
                    // update
                    if (mOnInfoListener != null) {
                        // The time comes as an object whose string form is parsed as a double, so
                        // a Double or a numeric string both work. Example: obj "12.5" gives 12.5.
                        // A null obj, a parse failure or a negative value sends no update.
                        if (msg.obj == null) return;
                        double time = -1.0;
                        try {
                            time = Double.parseDouble(msg.obj + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (DEBUG) Log.i(TAG, e.getMessage() + "");
                        }
                        if (time >= 0) {
                            mOnInfoListener.onUpdateTime(mXEffectMediaPlayer, time);
                        }
                    }
                    return;

                case MEDIA_PLAYER_EVENT_FRAME_DRAW:
                    onFrameDraw(msg.arg1);
                    return;

                // Audio data events are accepted and ignored.
                case MEDIA_PLAYER_EVENT_AUDIO_DATA:

                    return;

                case MEDIA_PLAYER_EVENT_PREPARED:
                    if (mOnInfoListener != null)
                        mOnInfoListener.onPreparedPlayer(mXEffectMediaPlayer);
                    return;
                default:
                    return;
            }
        }


    }

}//end of class XEffectMediaPlayer
