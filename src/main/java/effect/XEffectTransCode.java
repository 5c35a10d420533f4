/*
 * Runs a native transcode that reads an input file, applies an XEffects chain and writes an output
 * file, while tracking a small status machine. A successful open moves the status to
 * STATUS_OPENED, startSave moves it to STATUS_START, and stopSave or a native end event moves it
 * to STATUS_STOP. Construction hands native code a weak reference through native_setup. Native
 * code reports back through the static postEventFromNative, which queues messages on an
 * EventHandler bound to a Looper. The handler turns progress messages into OnSchedule calls and
 * end messages into OnFinish calls. Callers go open, startSave, stopSave, then release.
 */
package effect;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class XEffectTransCode {
	private final static String     TAG = "ZC_JAVA_transCode";
	/**
	 * Copied from XEffectJniUtils.OPEN_DEBUG when the class loads. It gates most logging, but the
	 * messages for missing effects in open and startSave log regardless.
	 */
	private static boolean 		    DEBUG = XEffectJniUtils.OPEN_DEBUG;
	
	/**
	 * startSave requires STATUS_OPENED and stopSave requires STATUS_START. The status starts at
	 * STATUS_UNKNOW, and no method returns it to that value.
	 */
	public static final int	        STATUS_UNKNOW           = 0; 
	public static final int	        STATUS_OPENED           = 1; 
	public static final int	        STATUS_START            = 2; 
	public static final int         STATUS_STOP             = 3; 
	
	/**
	 * Written by open, startSave and stopSave, and by the event handler on the looper thread when
	 * an end message arrives.
	 */
	public int                      mStatus;
	
	private double					mTotalTime;
	private int						mWidth;
	private int						mHeight;
	private int						mAngle;
	/**
	 * Compared against AudioFormat.CHANNEL_OUT_MONO by getChannels.
	 */
	private int	    mChannals		= 0;
	/**
	 * Compared against the AudioFormat PCM encoding constants by getBitsPerChannel.
	 */
	private int						mAFmt			= 0;
	private int	    mSampleRate		= 0;
	private XEffects                mEffects        = null;
	
	private int                     mNativeContext; // accessed by native methods
	
	private String                  mInputFileName;
	private String                  mOutputFileName;
	/**
	 * Stays null only when neither the current thread nor the main thread has a Looper. In that
	 * case postEventFromNative drops every native event.
	 */
	private EventHandler            mEventHandler;
	

	
	/**
	 * Starts as a MyOnInfoListener that only logs. It is read on every handled message, and a null
	 * value silently skips the callbacks.
	 */
	private OnScheduleListener mOnInfoListener;

	/**
	 * The default listener must be assigned before initMediaPlayer runs, because that method
	 * passes the current field back into setOnInfoListener. With the order swapped the field would
	 * stay null and no progress would reach a listener.
	 */
	public XEffectTransCode() {
		mOnInfoListener = new MyOnInfoListener();
		initMediaPlayer();
		mStatus = STATUS_UNKNOW;
	}

	static {
	    // Loads the JNI library once, when the class is loaded, so that native_setup in the
	    // constructor can be called.
	    XEffectJniUtils.loaderJni();
	}
	
	/**
	 * Returns -1 without any native call if effects is null. Any nonzero native result is
	 * collapsed to -1. The status changes only on success, and the current status is not checked,
	 * so open may be called in any state.
	 */
	public int open(String infilename, String outfilename, XEffects effects) {
        this.mEffects = effects;

        if(this.mEffects == null)
        {
            Log.i(TAG, "XEffects must be require");
            return -1;
        }
        
        this.mInputFileName     = infilename;
        this.mOutputFileName    = outfilename;
        
        int res = -1;
        
    
        // Passes the effect-list handle field of effects, not the Java object, to native code.
        if((res = native_open(infilename, outfilename, effects.mNativeEffectList)) != 0)
        {
            if(DEBUG)
                Log.e(TAG, "open error.");
            return -1;
        }

        if(DEBUG)
            Log.i(TAG, "open res:" + res);
        
        this.mStatus = STATUS_OPENED;
        
        // res is always 0 here, since every nonzero result returned early above.
        return res;
	}
	
	public int getVideoWidth() {
		return mWidth;
	}

	public int getVideoHeight() {
		return mHeight;
	}

	/**
	 * A stored CHANNEL_OUT_MONO reports mono. Every other value, including the initial 0, reports
	 * stereo.
	 */
	public int getChannels() {
		if (mChannals == AudioFormat.CHANNEL_OUT_MONO)
			return 1;
		return 2;
	}

	public int getBitsPerChannel() {
		// Only a stored ENCODING_PCM_8BIT gives 8 bits. Every other value gives 16.
		if (mAFmt == AudioFormat.ENCODING_PCM_16BIT)
			return 16;
		else if (mAFmt == AudioFormat.ENCODING_PCM_8BIT)
			return 8;
		else
			return 16;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	
	public double getTotalTime() {
		return mTotalTime;
	}

	public int getAngle() {
		return mAngle;
	}

	/**
	 * The status becomes STATUS_START whatever native_startSave returns, and the native result
	 * goes back to the caller unchanged.
	 */
	public int startSave() {
        if(DEBUG)
	        Log.i(TAG, "startSave mStatus:" + mStatus);

        if(this.mStatus != STATUS_OPENED)
            return -1;

        if(this.mEffects == null)
        {
            Log.i(TAG, "Effects must be require");
	        return -1;
        }
            
        int res = native_startSave();
        mStatus = STATUS_START;
        
        if(DEBUG)
	        Log.i(TAG, "startSave res:" + res);

	    return res;
	}
	
	/**
	 * Works only from STATUS_START, so a second call returns -1, as does a call made after a
	 * native end event has already set STATUS_STOP.
	 */
	public int stopSave() {
        if(DEBUG)
	        Log.i(TAG, "stopSave mStatus:" + mStatus);

        if(this.mStatus != STATUS_START)
            return -1;
        
        int res = native_stopSave();
        mStatus = STATUS_STOP;

        if(DEBUG)
	        Log.i(TAG, "stopSave res:" + res);

	    return res;
	}

	/**
	 * Neither checks nor changes mStatus.
	 */
	public void release() {
        if(DEBUG)
            Log.i(TAG, "release transcode");

        native_release();
	}
	
	/**
	 * Turns false once stopSave succeeds or the handler processes a native end message.
	 */
	public boolean isWriteing()
	{
		if(DEBUG)
			Log.i(TAG, "isWriteing mStatus " + mStatus);

		if(mStatus == STATUS_START)
            return true;
        else	
            return false;
	}
	
	public int getStatus() {
		return mStatus;
	}

	/**
	 * Both methods run on the EventHandler's Looper thread, not on the native thread.
	 */
	public static interface OnScheduleListener {
		public void OnSchedule(double percent);
		public void OnFinish();
	}

	class MyOnInfoListener implements OnScheduleListener {
		@Override
		public void OnSchedule(double percent) {
			if(DEBUG)
	        	Log.i(TAG, "[OnSchedule] percent:" + percent);
		}

		@Override
		public void OnFinish() {
			if(DEBUG)
    	    	Log.i(TAG, "[OnFinish] ");
		}
	};

	public void setOnInfoListener(OnScheduleListener listener) {
		mOnInfoListener = listener;
	}

	/**
	 * Uses the calling thread's Looper if it has one, otherwise the main Looper, and callbacks run
	 * on that thread. Native code gets only a weak reference, so it does not keep this object
	 * alive, and events arriving after collection are ignored.
	 */
	public void initMediaPlayer() {
		setOnInfoListener(mOnInfoListener);

		// Create the handler for the event thread
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		// Native setup requires a weak reference to our object.
		native_setup(new WeakReference<XEffectTransCode>(this));
	}

	private class EventHandler extends Handler {
		private XEffectTransCode mtransCode;
		/**
		 * Compared against the what value that native code passes to postEventFromNative.
		 */
		private static final int MEDIA_TRAN_EVENT_END = 1;				//播发完毕
		private static final int MEDIA_TRAN_EVENT_UPDATE_TIME = 2;		//更新媒体信息..

		// 构造函数
		public EventHandler(XEffectTransCode transCode, Looper looper) {
			super(looper);
			mtransCode = transCode;
		}

		// 处理消息
		@Override
		public void handleMessage(Message msg) {
    		if(DEBUG)
		    	Log.i(TAG, "handleMessage:" + msg.what);

			switch (msg.what) {
			case MEDIA_TRAN_EVENT_UPDATE_TIME: {
				if (mOnInfoListener != null) {
					// msg分为msg.what msg.arg1 msg.arg2和msg.obj
					double percent = -1;
					try {
						// Concatenating with "" lets a Double, a numeric String or any object with
						// a numeric toString parse; for example a Double 0.35 becomes "0.35" and
						// then 0.35. A null obj becomes "null", which fails to parse, leaves
						// percent at -1 and skips the callback.
						percent = Double.parseDouble("" + msg.obj);
					} catch (Exception e) {
						e.printStackTrace();

				    	if(DEBUG)
			    	    	Log.i(TAG, "" + e.getMessage());
					}

					// Negative values, including the -1 left by a parse failure, are dropped. No
					// upper bound is checked.
					if (percent >= 0)
						mOnInfoListener.OnSchedule(percent);
				}
			}
				break;
			case MEDIA_TRAN_EVENT_END: {
				// The status is set before OnFinish, so a listener calling isWriteing inside
				// OnFinish already sees false.
				mStatus = STATUS_STOP;
				
				if (mOnInfoListener != null) {
					mOnInfoListener.OnFinish();
				}
			}
				break;
			default:
				break;
			}

		}
	}
	
	/**
	 * Called by native code with the weak reference from native_setup. what, arg1, arg2 and obj
	 * are forwarded unchanged, and sendMessage queues them, so listeners run later on the
	 * handler's thread.
	 */
	private static void postEventFromNative(Object weakThis, int what,
			int arg1, int arg2, Object obj) {
		XEffectTransCode c = (XEffectTransCode) ((WeakReference) weakThis).get();
		if (c == null) {
			return;
		}

		if (c.mEventHandler != null) {
			Message m = c.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			c.mEventHandler.sendMessage(m);
		}
	}

	  /**
	   * Implemented in the JNI library loaded by the static block. Only native_open's result is
	   * reinterpreted; the others reach callers as returned.
	   */
	  public native int native_setup(Object weakThis);
	  public native int native_open(String infilename, String outfilename, long effectList);
	  public native int native_startSave();
	  public native int native_stopSave();
	  public native int native_release();
	
}
