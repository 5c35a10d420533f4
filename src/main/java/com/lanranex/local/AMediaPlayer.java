/*
 * Wraps the platform MediaPlayer behind XMediaPlayerInterface and owns the SurfaceView it draws
 * into, placed inside a preview frame layout that keeps the video's aspect ratio. prepare builds a
 * player and starts asynchronous preparation at once if a surface exists; otherwise surfaceCreated
 * finishes it later. The integer status field decides which of play, pause, resume, seek and stop
 * are accepted; the prepared, error, completion and surface callbacks also change it. While
 * playing, a Handler loop reports the current position to the info listener at a configurable
 * period.
 */
package com.lanranex.local;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.lanranex.utils.XUtils;
import com.lanranex.wedget.XWgPreviewFrameLayout;
import com.lanranex.workers.XMediaPlayer.XMediaPlayerInfoListener;

import effect.EffectType.PreviewMode;
import effect.GLLayerInterface;
import effect.XEffectJniUtils;
import effect.XMediaPlayerInterface;

/**
 * 系统播放器的封装
 */
public class AMediaPlayer implements XMediaPlayerInterface,OnErrorListener,OnInfoListener {
	private static final String TAG = "ZC_JAVA_AMediaPlayer";
	/**
	 * Static and non-final, read once from XEffectJniUtils.OPEN_DEBUG when the class loads; it
	 * gates only the verbose logging.
	 */
	private static  boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	
	private Context mContext;
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder = null;
	
	/**
	 * Set when prepare ran before a surface existed; surfaceCreated clears it and calls
	 * prepareAsync on the waiting player.
	 */
	private boolean mWaitOpen = false;
	/**
	 * Position in seconds saved by pause, applied by resume and then cleared.
	 */
	private double mPauseSeconds;	
	private String mFilePath;
	// 0:未初始化 1:已准备 2:播放中 3:已停止 4:已暂停
	private int mStatus;

	private XWgPreviewFrameLayout mXPreviewFrameLayout;
	private XMediaPlayerInfoListener<AMediaPlayer> mOnInfoListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	
	private SurfaceViewLayer mSurfaceViewLayer;
	/**
	 * Tracks the layer's visibility so repeated show or hide calls do nothing.
	 */
	private boolean mAddSurfaceView;
	private int mVideoWidth;
    private int mVideoHeight;
	/**
	 * Starts in 16:9 preview mode with the surface layer filling the frame layout; the surface
	 * callbacks fire only once that layout is on screen, which is why prepare may have to wait.
	 */
	public AMediaPlayer(Context context) {
		mContext = context;
		mWaitOpen = false;
		mPauseSeconds = 0;
		
		mSurfaceViewLayer = new SurfaceViewLayer(mContext);
		
		mXPreviewFrameLayout = new XWgPreviewFrameLayout(context);
		mXPreviewFrameLayout.setPreivewMode(PreviewMode.V_SHOW_MODLE_16P9);
		mXPreviewFrameLayout.setSurfaceView(mSurfaceViewLayer);
		LayoutParams layer_params = new LayoutParams(LayoutParams.MATCH_PARENT, 
	    		LayoutParams.MATCH_PARENT);
		mXPreviewFrameLayout.addView(mSurfaceViewLayer, layer_params);
		mAddSurfaceView = true;
	}
	
	public void setOnInfoListener(XMediaPlayerInfoListener listener) {
		mOnInfoListener = listener;
		
	}
	
	/**
	 * Kept in a field so a later prepare attaches it to the new player too; a live player gets it
	 * immediately.
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
		if(mMediaPlayer != null) {
			mMediaPlayer.setOnBufferingUpdateListener(listener);
		}
	}
	
	/**
	 * Accepted only at status 0 and returns 0 on success even when preparation is deferred, or -1
	 * if already set up or if setup throws. Status becomes 1 only later, in onPrepared, so getters
	 * keep returning -1 until then.
	 */
	public int prepare(String filePath) {
		if(DEBUG) Log.i(TAG,"[prepare] filePath:" + filePath + ",mStatus:" + mStatus);
		if(mStatus != 0) {
			Log.e(TAG,"[prepare] mMediaPlayer already init");
			return -1;
		}
		
		int ret = 0;
		try {
			// A player left over at status 0 is torn down before a new one is built.
			if(mMediaPlayer != null) {
				release();
			}

			// 号令音乐暂停
	        Intent intent = new Intent("com.android.music.musicservicecommand");
	        intent.putExtra("command", "pause");
	        mContext.sendBroadcast(intent);

	        mFilePath = filePath;
	        mMediaPlayer = new MediaPlayer();
	        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
	
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					mStatus = 1;
					mVideoWidth = mediaPlayer.getVideoWidth();
		            mVideoHeight = mediaPlayer.getVideoHeight();
		            
		            if(DEBUG) Log.i(TAG,"[onPrepared] videoWidth:" + mVideoWidth + ",videoHeight:" + mVideoHeight);
		            // Width or height 0 skips the aspect update, avoiding division by zero; for
		            // example 1920x1080 gives a ratio of about 1.778.
		            if(mVideoWidth != 0 && mVideoHeight !=0)
		            {
		            	double aspectRatio = (double) mVideoWidth / mVideoHeight;
		            	mXPreviewFrameLayout.setAspectRation(aspectRatio);
		            }
		            if(mOnInfoListener!= null)
		            {
		            	mOnInfoListener.onPreparedPlayer(AMediaPlayer.this);
		            }
		    		
				}
	        	
	        });
	        
	        mMediaPlayer.setOnErrorListener(this);
	        mMediaPlayer.setOnInfoListener(this);
	        mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
	        if(mOnBufferingUpdateListener != null) {
	        	mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
	        }
	        
	        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mMediaPlayer.setDataSource(filePath);
	        mMediaPlayer.setScreenOnWhilePlaying(true);
	        // With a surface the player gets its display and prepares now; without one it waits
	        // for surfaceCreated.
	        if(mSurfaceHolder != null){
	        	mMediaPlayer.setDisplay(mSurfaceHolder);
		        mMediaPlayer.prepareAsync();
		        if(DEBUG) Log.i(TAG,"[onPrepared] prepareAsync");
	        }else {
	        	// 等待surface创建后再prepareAsync
	        	if(DEBUG)Log.i(TAG,"[onPrepared] mWaitOpen is true");
	        	mWaitOpen = true;
	        }
	        
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
			// After a failure status returns to 0, so a later prepare is accepted and releases any
			// player left in the field first.
			mStatus = 0;
		}
		
		return ret;
	}

	/**
	 * Accepted from statuses 1, 3 or 4, and always restarts from position 0; resume depends on its
	 * own seek afterwards to restore the saved position.
	 */
	public void play() {
		if(DEBUG)Log.i(TAG,"[play] mStatus:" + mStatus);
		if(mStatus == 1 || mStatus == 4 || 
				mStatus == 3) {
		} else {
			Log.e(TAG,"mStatus:" + mStatus);
			return;
		}

		if(mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
			return;
		}
		
		// On completion the player is rewound, the pause position and ticks are cleared, and stop
		// releases the player before the listener hears time 0 and the finish event.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.i(TAG,"[onCompletion]");
				seek(0);
				mPauseSeconds = 0;
				stopUpdateTime();
				stop();
				// 调用OnFinishPlayer之前,必须stop
				if(mOnInfoListener != null) {
					mOnInfoListener.onUpdateTime(AMediaPlayer.this,0);
					mOnInfoListener.OnFinishPlayer(AMediaPlayer.this);
				}
			}
		});
		
		
		mMediaPlayer.seekTo(0);
		mMediaPlayer.start();

		// Ticks start only with a listener, since each tick only reports to it.
		if(mOnInfoListener !=null ) {
			mOnInfoListener.onStartPlayer(AMediaPlayer.this);
			startUpdateTime(); 
			
		}
		
		mStatus = 2;

	}

	/**
	 * Offset is in seconds and converted to whole milliseconds, e.g. 12.5 becomes 12500. The tick
	 * loop restarts so the next report comes one full period after the immediate one.
	 */
	public void seek(double offset) {
		if(DEBUG) Log.i(TAG,"[seek] mStatus:" + mStatus + ",offset:" + offset);
		if(mStatus == 0) {
			Log.e(TAG," mStatus:" + mStatus);
			return;
		}

		if(mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
			return;
		}
		mMediaPlayer.seekTo((int)(offset*1000));	//  毫秒
		stopUpdateTime();
		if(mOnInfoListener != null) {
			mOnInfoListener.onUpdateTime(AMediaPlayer.this,offset);
			startUpdateTime();
		}
	}

	/**
	 * Accepted only while playing or paused. The closing release drops the player and sets status
	 * to 0, so status 3 lasts only briefly and playing again needs a new prepare.
	 */
	public void stop() {
		if(DEBUG) Log.i(TAG,"[stop] mStatus:" + mStatus);
		if(mStatus == 2 || mStatus == 4) {
		} else {
			Log.e(TAG," mStatus:" + mStatus);
			return;
		}
		if(mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
			return;
		}
		mMediaPlayer.stop();
		
		if(mOnInfoListener != null) {
			mOnInfoListener.onStopPlayer(AMediaPlayer.this);
		}
		stopUpdateTime();
		mStatus = 3;

		release(); 
	}

	/**
	 * The position is read before the status changes; getCurrentTime also returns -1 at status 0.
	 */
	public void pause() {
		if(DEBUG) Log.i(TAG,"[pause] mStatus:" + mStatus);
		if(mStatus == 2) {
		} else {
			Log.e(TAG," mStatus:" + mStatus);
			return;
		}

		if(mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
			return;
		}
		mMediaPlayer.pause();
		mPauseSeconds = getCurrentTime();
		
		mStatus = 4;
		stopUpdateTime();
	}

	/**
	 * The display is attached again because the surface may have been recreated while paused. play
	 * rewinds to 0, then seek jumps to the saved spot: paused at 42.3 s means seekTo(42300).
	 */
	public void resume() {
		if(DEBUG) Log.i(TAG,"[resume] mStatus:" + mStatus );
		if(mStatus == 4) {
		} else {
			Log.e(TAG," mStatus:" + mStatus);
			return;
		}
		if(mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
			return;
		}
		if(mSurfaceHolder != null) {
			mMediaPlayer.setDisplay(mSurfaceHolder);
		}
		play();
		seek(mPauseSeconds);
		mPauseSeconds = 0;
		mStatus = 2;
	}


	@Override
    public void release() {
    	if(DEBUG) Log.i(TAG,"[release] mStatus:" + mStatus);
        if(mMediaPlayer != null) {
        	mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // A prepare still waiting for the surface is dropped with its player.
        mWaitOpen = false;
        stopUpdateTime();
        mStatus = 0;
    }

	@Override
	public int getStatus() {
		if(DEBUG) Log.i(TAG,"[getStatus] mStatus:" + mStatus);
		return mStatus;
	}

	@Override
	public double getTotalTime() {
		double totalTime;
		if(mStatus != 0) {
			// Duration arrives in milliseconds; 95000 becomes 95.0 seconds.
			totalTime =  mMediaPlayer.getDuration() / 1000.0;//  毫秒换算成秒
			if(DEBUG) Log.i(TAG,"getTotalTime totalTime:" + totalTime);
			return totalTime;
		}
		
		return -1;
	}

	public double getCurrentTime() {
		if(mStatus != 0) {
			return mMediaPlayer.getCurrentPosition() / 1000.0;
		}
		
		return -1;
	}

	@Override
	public void setUpdateTimePeriod(float period) {
		// Period is in seconds and stored as whole milliseconds, e.g. 0.5 gives 500. The field is
		// static, so the setting applies to every instance.
		UPDATE_TIME_DELAYED = (int)(period * 1000);
	}

	public int getVideoWidth() {
		if(mMediaPlayer != null) {
			return mMediaPlayer.getVideoWidth();
		}
		return 0;
	}

	public int getVideoHeight() {
		if(mMediaPlayer != null) {
			return mMediaPlayer.getVideoHeight();
		}
		return 0;
	}

	/**
	 * Reports 0 whether or not a player exists.
	 */
	public int getAngle() {
		if(mMediaPlayer != null) {
			return 0;
		}
		return 0;
	}

	/**
	 * pos is in seconds, and -1 means the current playback position. A separate retriever reads
	 * the frame, so the player is not disturbed. The result is null if extraction fails.
	 */
	public Bitmap videScreenCapture(float pos , int dstWidth, int dstHeight) 
	{
		Log.i(TAG,"[videScreenCapture]dstWidth:" + dstWidth + ",dstHeight:" + dstHeight);
		double time = pos * 1000; // pos is in seconds, time in milliseconds
		if(pos == -1) {
			time = (getCurrentTime() *1000);
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap  bitmap = null;
		try  
        {  
            retriever.setDataSource(mFilePath);  
            // The cast applies before the multiply, so fractional milliseconds are dropped: 2500.7
            // ms becomes 2500 ms, then 2500000 microseconds.
            long timeUs = (long)time*1000L; 
            Log.i(TAG,"[videScreenCapture] timeUs:" + timeUs);
            // OPTION_CLOSEST asks for the frame nearest the time, not only a sync frame.
            bitmap = retriever.getFrameAtTime(timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST);  
        }  
        catch(Exception ex)  
        {  
            ex.printStackTrace();  
        }  
        finally  
        {  
            try
            {  
            	// Runs in finally so the retriever is freed on both paths; errors while releasing
            	// are ignored.
            	retriever.release();  
            }  
            catch(Exception ex)  
            {}  
        }    
		
		// Scales when either dimension differs from the request. The unscaled bitmap is
		// recycled after scaling.
		if (bitmap != null && dstWidth > 0 && dstHeight > 0 && (dstWidth!=bitmap.getWidth() || dstHeight!=bitmap.getHeight())) 
		{
		    Bitmap newbitmap = XUtils.zoomImg(bitmap,dstWidth,dstHeight);
	        bitmap.recycle();
	        bitmap = newbitmap;
		}
		return bitmap;
	}

	@Override
	public View getXSurfaceView() 
	{
		// Returns the frame layout, not the surface itself; callers add it to their own view
		// hierarchy.
		return mXPreviewFrameLayout;
	}

	@Override
	public void hideVideoSurfaceView() 
	{
		if(DEBUG)Log.i(TAG,"[hideVideoSurfaceView] mAddSurfaceView:" + mAddSurfaceView);
		if(mAddSurfaceView)
		{
			mAddSurfaceView = false;
			mSurfaceViewLayer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void showVideoSurfaceView() 
	{
		if(DEBUG)Log.i(TAG,"[showVideoSurfaceView] mAddSurfaceView:" + mAddSurfaceView);
		if(!mAddSurfaceView)
		{
			mAddSurfaceView = true;
			mSurfaceViewLayer.setVisibility(View.VISIBLE);
		}
		
	}

	public void setCurrentSurfaceViewMode(PreviewMode previewMode) 
	{
		mXPreviewFrameLayout.setPreivewMode(previewMode);
	}

	public PreviewMode getCurrentSurfaceViewMode() 
	{
		return mXPreviewFrameLayout.getPreviewMode();
	}
	

	/**
	 * The GL layer methods are empty; only the surface callbacks do any work.
	 */
	private class  SurfaceViewLayer extends SurfaceView implements GLLayerInterface,SurfaceHolder.Callback {
		
		public SurfaceViewLayer(Context context) 
		{
			super(context);

	        getHolder().addCallback(this);
	        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		    
	        setFocusable(true);
	        setFocusableInTouchMode(true);
	        requestFocus();
			
			setBackgroundColor(Color.TRANSPARENT);
			
		}

		@Override
		public void resetVideoSize(int videoWidth, int videoHeight) 
		{
			
		}

		@Override
		public void requestRender() 
		{
			
		}

		@Override
		public void changeRotation(int angle) 
		{
			
		}
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
        {
        	if(DEBUG)Log.i(TAG,"[surfaceChanged] width:" + width + ",height:" + height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) 
        {
        	if(DEBUG)Log.i(TAG,"[surfaceCreated] ");
        	
			// Kept so a later prepare or resume can attach the display.
			mSurfaceHolder = holder;
			
			// isCreating is true while this create callback runs.
			if(holder != null && holder.isCreating()) {
				if(mMediaPlayer != null) {
					mMediaPlayer.setDisplay(mSurfaceHolder);
				}
				
				// Completes a prepare that was deferred because no surface existed yet.
				if(mWaitOpen) {
					mWaitOpen = false;
					mMediaPlayer.prepareAsync();
				}
			}
			if(mOnInfoListener != null) {
				mOnInfoListener.onSurfaceCreated();
			}
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) 
        {
        	// Cleared first so any prepare after this defers until a new surface exists.
        	mSurfaceHolder = null;
        	if(DEBUG)Log.i(TAG,"[surfaceDestroyed] ");
        	// A playing or paused player is stopped, and stop also releases it.
        	if(mStatus == 2 || mStatus == 4) {
    			stop();
    		}
        	// After that stop the status is 0, so this release still runs, and it also covers
        	// players that are only prepared or still preparing.
        	if(mStatus != 4) {
        		release();
        	}
        }
		
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		Log.i(TAG,"[onInfo] what:" + what + ",extra:" + extra);
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.e(TAG,"[onError] what:" + what + ",extra:" + extra);
		// The player is released before the listener is told, so it sees status 0.
		release();

		if(mOnInfoListener != null) {
			mOnInfoListener.onError(what, extra);
		}
		return false;
	}
	
	/**
	 * Repeats onPrepared's aspect-ratio update for size changes during playback and forwards the
	 * new size to the listener.
	 */
	OnVideoSizeChangedListener mSizeChangedListener = new OnVideoSizeChangedListener()
	{

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
		{
			mVideoWidth = mp.getVideoWidth();
		    mVideoHeight = mp.getVideoHeight();
			if(mVideoWidth != 0 && mVideoHeight !=0)
            { 
            	double aspectRatio = (double) mVideoWidth / mVideoHeight;
            	mXPreviewFrameLayout.setAspectRation(aspectRatio);
            }
			if(mOnInfoListener != null) {
				mOnInfoListener.onVideoSizeChanged(AMediaPlayer.this,mVideoWidth,mVideoHeight);
			}
			Log.i(TAG,"[onVideoSizeChanged] videoWidth:" + mVideoWidth + ",videoHeight:" + mVideoHeight);
		}
		
	};
	
	private static final int UPDATE_TIME = 1;
	/**
	 * Tick period in milliseconds, shared by all instances and changed by setUpdateTimePeriod.
	 */
	private static int UPDATE_TIME_DELAYED = 1000;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(DEBUG) {
				Log.i(TAG,"[handleMessage] msg.what:" + msg.what);
			}
			switch (msg.what) {
			case UPDATE_TIME:
				removeMessages(UPDATE_TIME);
				if(mOnInfoListener != null) {
					mOnInfoListener.onUpdateTime(AMediaPlayer.this,getCurrentTime());
					startUpdateTime();
				}
				break;

			default:
				break;
			}
		}
		
	};

	private void startUpdateTime() {
		// Pending ticks are not removed here; the callers that restart the loop, such as seek,
		// call stopUpdateTime first.
		mHandler.sendEmptyMessageDelayed(UPDATE_TIME,UPDATE_TIME_DELAYED);
	}
	
	private void stopUpdateTime() {
		mHandler.removeMessages(UPDATE_TIME);
	}
	
}
