/*
 * Wraps a native audio reader in a Java status machine: open moves to OPENED, start to START,
 * pause and resume switch between START and PAUSE, and stop moves to STOP. Each guarded call
 * returns -1 without touching native code when the status is wrong, and it changes the status only
 * when the native call returns 0. The native side reports events through postEventFromNative,
 * which queues them on an EventHandler. A finish event sets STOP and calls the registered
 * listener.
 */
package effect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
* @Description 音频读取
*/
public class XEffectAudioReader {
	private static final String TAG = "ZC_JAVA_" + XEffectAudioReader.class.getSimpleName();
	/**
	 * Copied from OPEN_DEBUG once, when this class initializes, so later setLogLevel calls do not
	 * change it.
	 */
	@SuppressWarnings("unused")
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG; // Debug开关
	private int mNativeContext;

	public static final int STATUS_UNKNOW = 0x0000;
	public static final int STATUS_OPENED = 0x0001;
	public static final int STATUS_START = 0x0002;
	public static final int STATUS_STOP = 0x0003;
	public static final int STATUS_PAUSE = 0x0004;
	// Written by the event handler's thread and read by the reading thread.
	private volatile int mStatus = STATUS_UNKNOW;

	static {
		// Runs before any constructor, so the native methods are linked before native_setup is
		// called. If loading failed, the first native call throws UnsatisfiedLinkError.
		XEffectJniUtils.loaderJni();
	}

	public XEffectAudioReader() {
		initAudioReader();
	}

	/**
	 * Not guarded, so it can be called in any status. A non-zero result leaves the previous status
	 * unchanged.
	 */
	public int open(String filename) {
		if (DEBUG) {
			Log.i(TAG, "open");
		}
		int res = native_open(filename);
		if (0 == res) {
			mStatus = STATUS_OPENED;
		}
		return res;
	}

	/**
	 * Only OPENED is accepted. After stop or a finish event the status is STOP, so start returns
	 * -1 until open succeeds again.
	 */
	public int start() {
		if (DEBUG) {
			Log.i(TAG, "start status:" + mStatus);
		}
		if (mStatus != STATUS_OPENED) {
			return -1;
		}
		int res = native_startRead();
		if (DEBUG) {
			Log.i(TAG, "start res:" + res);
		}
		if (0 == res) {
			mStatus = STATUS_START;
		}
		return res;
	}

	public int stop() {
		if (DEBUG) {
			Log.i(TAG, "stop status:" + mStatus);
		}
		if (mStatus != STATUS_START && mStatus != STATUS_PAUSE) {
			return -1;
		}
		int res = native_stopRead();
		if (0 == res) {
			mStatus = STATUS_STOP;
		}
		return res;
	}

	public int pause() {
		if (DEBUG) {
			Log.i(TAG, "pause status:" + mStatus);
		}
		if (mStatus != STATUS_START) {
			return -1;
		}
		int res = native_pauseRead();
		if (0 == res) {
			mStatus = STATUS_PAUSE;
		}
		return res;
	}

	public int resume() {
		if (DEBUG) {
			Log.i(TAG, "resume status:" + mStatus);
		}
		if (mStatus != STATUS_PAUSE) {
			return -1;
		}
		int res = native_resumeRead();
		if (0 == res) {
			mStatus = STATUS_START;
		}
		return res;
	}

	/**
	 * The status is reset before the native release and whatever that call returns. Every later
	 * start, stop, pause or resume returns -1 until open succeeds.
	 */
	public int release() {
		if (DEBUG) {
			Log.i(TAG, "release status:" + mStatus);
		}
		mStatus = STATUS_UNKNOW;
		return native_release();
	}

	/**
	 * Forwards the call to native code with no status check and returns the native result as is.
	 */
	public int read(byte[] pData, int nLen) {
		return native_readData(pData, nLen);
	}

	/**
	 * Returns false while paused, because PAUSE is a separate status.
	 */
	public boolean isStart() {
		if (mStatus == STATUS_START) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isStop() {
		if (mStatus == STATUS_STOP) {
			return true;
		} else {
			return false;
		}
	}

	public int getStatus() {
		return mStatus;
	}

	private OnInfoListener mOnInfoListener;

	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;// 注册监听
	}

	public interface OnInfoListener {// 定义回调
		public void OnFinishRead(XEffectAudioReader mediaReader);
	}

	class MyOnInfoListener implements OnInfoListener {
		@Override
		public void OnFinishRead(XEffectAudioReader mediaReader) {
			Log.i(TAG, "[OnFinishRead] ");
		}
	}

	/**
	 * Native events are handled on the looper of the constructing thread, or on the main looper if
	 * that thread has none. The weak reference is handed back to postEventFromNative and lets the
	 * reader be collected.
	 */
	private void initAudioReader() {
		setOnInfoListener(mOnInfoListener);
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		native_setup(new WeakReference<XEffectAudioReader>(this));
	}

	/**
	 * Drops the event if the reader has been collected or has no handler. Otherwise it copies
	 * what, arg1, arg2 and obj into a message.
	 */
	private static void postEventFromNative(Object mediaReader_ref, int what, int arg1, int arg2, Object obj) {
		XEffectAudioReader c = (XEffectAudioReader) ((WeakReference<?>) mediaReader_ref).get();
		if (c == null) {
			return;
		} else {
			if (c.mEventHandler != null) {
				Message m = c.mEventHandler.obtainMessage(what, arg1, arg2, obj);
				c.mEventHandler.sendMessage(m);
			}
		}
	}

	private native int native_setup(Object nativeWeakObj);

	private native int native_open(String filename);

	private native int native_startRead();

	private native int native_readData(byte[] pData, int nLen);

	private native int native_pauseRead();

	private native int native_resumeRead();

	private native int native_stopRead();

	private native int native_release();

	private class EventHandler extends Handler {
		private XEffectAudioReader mXEffectAudioReader;
		private static final int MEDIA_READER_EVENT_FINISH = 1;

		public EventHandler(XEffectAudioReader mr, Looper looper) {
			super(looper);
			mXEffectAudioReader = mr;
		}

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage:" + msg.what);
			switch (msg.what) {
			case MEDIA_READER_EVENT_FINISH:
				mStatus = STATUS_STOP;// 读取完毕
				if (mOnInfoListener != null) {
					mOnInfoListener.OnFinishRead(mXEffectAudioReader);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stays null only when neither looper exists, and then every native event is dropped.
	 */
	private EventHandler mEventHandler;
}
