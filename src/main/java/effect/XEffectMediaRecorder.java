/*
 * Couples a camera layer, a GL layer and an effect list to a native recorder, and drives preview,
 * recording, pause and resume, and picture capture through native calls. Configuration arrives
 * through setCamera, setGLLayer, setEffects, setVideoSize and setParameters. prepare then opens
 * the microphone and the native recorder, and start, pause, resume, stop and release move mStatus
 * between its values. Native code reports events through postEventFromNative, which queues them on
 * a Handler. There they become listener, picture, focus or redraw calls. With
 * USE_C_RECORDER_SOURCE true, Java only hands the Camera and AudioRecord to native code; otherwise
 * a preview callback and a reader thread push data through native_writeVideo and
 * native_writeAudio.
 */
package effect;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanranex.utils.CameraHolder;

import java.lang.ref.WeakReference;

public class XEffectMediaRecorder implements XMediaRecorderInterface {

	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG; // 加入调试信息开关
	private static final String TAG = "ZC_JAVA_XEffectMediaRecorder";

	private EffectAudioRecorder mEffectAudioRecorder = null;
	/**
	 * When true, startPriview sets no Java preview callback and the audio reader thread is never
	 * started.
	 */
	private static boolean USE_C_RECORDER_SOURCE = true; // 是否使用C源
	// Accessed by the native code
	private int mNativeContext;
	// 0 idle, 2 prepared, 3 recording, 4 stopped, 5 paused
	private int mStatus = 0;
	/**
	 * Set by setPictureCallback or takePicture, and invoked when native code posts a
	 * compressed-image event.
	 */
	private Camera.PictureCallback mJpegCallback;
	/**
	 * Invoked on focus events (what 4), with success taken from a nonzero arg1.
	 */
	private Camera.AutoFocusCallback mAutoFocusCallback;
	/**
	 * Output video size, copied from the GL layer by setVideoSize().
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Preview size picked by setVideoSize(); setParameters sends it to native code, so it stays
	 * 0x0 if that call is skipped.
	 */
	private int mCameraPreviewWidth;
	private int mCameraPreviewHeight;
	private XEffects mEffects = null;
	private XGLLayer mGlLayer = null;
	private CamLayerInterface mCamLayer = null;
	private EventHandler mEventHandler;
	private OnInfoListener mOnInfoListener;

	static {
		XEffectJniUtils.loaderJni();
	}

	/**
	 * initHandler ends with native_setup, so native code can post events as soon as construction
	 * returns.
	 */
	public XEffectMediaRecorder() {
		mEffectAudioRecorder = new EffectAudioRecorder(this);
		initHandler(); // 初始化handler
		Log.i(TAG, "[XEffectMediaRecorder] USE_C_RECORDER_SOURCE:"
				+ USE_C_RECORDER_SOURCE);
	}

	public int setCamera(CamLayerInterface camLayer) {
		if (DEBUG)
			Log.i(TAG, "[setCamera]");
		mCamLayer = camLayer;
		return -1;
	}

	/**
	 * Asks CameraHolder for the preview size that best matches 640x480 and stores it as the camera
	 * size. It then takes the video size from the GL layer, so setGLLayer must be called first.
	 * Throws when no camera layer or camera is set.
	 */
	public Camera.Size setVideoSize() throws Exception {
		if (mCamLayer == null || mCamLayer.getCamera() == null) {
			Log.e(TAG, "mCamLayer is null or camera is null");
			throw new Exception("please open camera");
		} else {
			Camera.Size size = mCamLayer.getCamera().new Size(640, 480);
			size = CameraHolder.getCameraPreviewMatchSize(
					mCamLayer.getCamera(), size);
			setCameraSize(size.width, size.height);
			setVideoSize(mGlLayer.getVideoWidth(), mGlLayer.getVideoHeight());
			return size;
		}
	}

	private void setVideoSize(int width, int height) {
		if (DEBUG) {
			Log.i(TAG, "[setVideoSize] width:" + width + ",height:" + height);
		}
		this.mWidth = width;
		this.mHeight = height;
	}

	private void setCameraSize(int width, int height) {
		if (DEBUG) {
			Log.i(TAG, "[setCameraSize] width:" + width + ",height:" + height);
		}
		this.mCameraPreviewWidth = width;
		this.mCameraPreviewHeight = height;

	}

	public int getCameraPreviewWidth() {
		return mCameraPreviewWidth;
	}

	public int getCameraPreviewHeight() {
		return mCameraPreviewHeight;
	}

	public int getVideoWidth() {
		return mWidth;
	}

	public int getVideoHeight() {
		return mHeight;
	}

	public void setEffects(XEffects effects) {
		if (DEBUG) {
			Log.i(TAG, "[setEffects] effects:" + effects);
		}
		this.mEffects = effects;
	}

	public XEffects getEffects() {
		return mEffects;
	}

	public void setGLLayer(XGLLayer gllayer) {
		if (DEBUG) {
			Log.i(TAG, "[setGLLayer] gllayer:" + gllayer);
		}
		this.mGlLayer = gllayer;
	}

	public GLLayerInterface getGLLayer() {
		return mGlLayer;
	}

	/**
	 * A missing effect list or GL layer is sent to native code as 0.
	 */
	public void setParameters() {
		int glNativeContext = 0;
		long effectId = 0;
		if (mEffects != null) {
			effectId = mEffects.mNativeEffectList;
		}
		if (mGlLayer != null) {
			glNativeContext = mGlLayer.getNativeContext();
		}

		if (DEBUG) {
			Log.i(TAG, "[setParameters] effectId:" + effectId);
		}
		native_setFrameParameters(mCameraPreviewWidth, mCameraPreviewHeight,
				effectId, glNativeContext, null);

	}

	/**
	 * Returns -1 without a camera layer. Starts the preview only if it is not already running, and
	 * hands the Camera to native code before starting the native preview.
	 */
	public int startPriview() {
		int result = -1;
		if (mCamLayer != null) {
			if (!USE_C_RECORDER_SOURCE) {
				mCamLayer.setPreviewCallback(new XEffectPreviewCallback());
			}
			if (!mCamLayer.isPriviewing()) {
				mCamLayer.startPreview(true);
			}
			native_setCamera(mCamLayer.getCamera());
			result = native_startPrivew();
		}
		return result;
	}

	public int stopPriview() {
		if (DEBUG)
			Log.i(TAG, "[stopPriview] mCamLayer:" + mCamLayer);
		int result = -1;
		if (mCamLayer != null && mCamLayer.isPriviewing()) {
			mCamLayer.stopPreview();
		}
		return result;

	}

	public boolean isPreview() {
		if (DEBUG)
			Log.i(TAG, "[isPreview] mCamLayer:" + mCamLayer);
		boolean preview = false;
		if (mCamLayer != null) {
			preview = mCamLayer.isPriviewing();
		}
		return preview;
	}

	/**
	 * The microphone is opened before the native recorder, and mStatus becomes 2 only when both
	 * succeed. A microphone failure resets mStatus to 0, and a native failure leaves it unchanged.
	 * achannels is reduced to a count of 1 or 2 by checkChannel.
	 */
	public void prepare(String outfile_name, String outpath, int vwidth, int vheight,
			int vbitrate, int vframeRate, int vangle, int abitrate,
			int achannels, int asampleRate,int bsmall) {
		if (DEBUG) {
			Log.i(TAG, "[prepare] ");
		}
		int res = mEffectAudioRecorder.initAudioRecorder();
		if (res < 0) {
			mStatus = 0;
			Log.e(TAG, "[prepare] initAudioRecorder failed .res = " + res);
			return;
		}
		res = native_prepareRecorder(outfile_name, outpath, vwidth, vheight, vbitrate,
				vframeRate, vangle, abitrate, checkChannel(achannels),
				asampleRate,bsmall);
		if (res < 0) {
			Log.e(TAG, "[prepare] native_prepareRecorder failed .res = " + res);
			return;
		}
		mStatus = 2;
	}

	@Override
	public int getStatus() {
		return mStatus;
	}

	/**
	 * Acts only from the prepared state (2). Microphone capture starts before native recording,
	 * and mStatus becomes 3 whatever the native call returns.
	 */
	public int start() {
		if (DEBUG) {
			Log.i(TAG, "[start] mStatus:" + mStatus);
		}
		int result = -1;
		if (mStatus == 2) {
			mEffectAudioRecorder.startRecorder();
			result = native_startRecorder();
			mStatus = 3;
		}
		return result;
	}

	@Override
	public int stop() {
		if (DEBUG) {
			Log.i(TAG, "[stop] mStatus:" + mStatus);
		}
		int result = -1;
		if (mStatus == 3 || mStatus == 5) {
			result = native_stopRecorder();
			mEffectAudioRecorder.stopRecorder();
		}
		mStatus = 4;
		return result;
	}

	@Override
	public boolean isSupportPauseAndResume() {
		return true;
	}

	@Override
	public int pause() {
		if (DEBUG) {
			Log.i(TAG, "[pause] mStatus:" + mStatus);
		}
		int result = -1;
		if (mStatus == 3) {
			result = native_pauseRecorder();
			mStatus = 5;
		}
		return result;
	}

	@Override
	public int resume() {
		if (DEBUG) {
			Log.i(TAG, "[resume] mStatus:" + mStatus);
		}
		int result = -1;
		if (mStatus == 5) {
			result = native_resumeRecorder();
			mStatus = 3;
		}
		return result;
	}

	@Override
	public int release() {
		if (DEBUG) {
			Log.i(TAG, "[release] mStatus:" + mStatus);
		}
		// stop() tears down audio and native recording first; it is a no-op apart from the status
		// when not recording, so a microphone taken by prepare alone is released here.
		stop();
		mEffectAudioRecorder.stopRecorder();
		mStatus = 0;
		return native_release();
	}

	/**
	 * Only stores the callback. It fires later, when native code posts a focus event.
	 */
	public final void autoFocus(Camera.AutoFocusCallback cb) {
		mAutoFocusCallback = cb;
	}

	/**
	 * Sends 1 or 0 to native code. XEffectMediaRecorderAudio enables it before prepare, then pulls
	 * audio through readAudio.
	 */
	public int setAudioCallBack(boolean f) {
		if (DEBUG) {
			Log.i(TAG, "[setAudioCallBack] enable:" + f);
		}
		return native_setCallbackAudio(f ? 1 : 0);
	}

	/**
	 * The size is given in shorts, not bytes.
	 */
	public int readAudio(byte[] buffer, int sampleSizeInShorts) {
		return native_readAudioData(buffer, sampleSizeInShorts);
	}

	/**
	 * Installed only when USE_C_RECORDER_SOURCE is false; each whole preview frame is passed to
	 * native code.
	 */
	private class XEffectPreviewCallback implements Camera.PreviewCallback {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			native_writeVideo(data, data.length);
		}
	}

	private void onFrameDraw(int currentframe) {
		if (mGlLayer != null) {
			mGlLayer.requestRender();
		}
	}

	/**
	 * Stereo configurations map to 2; mono, default and any unknown value map to 1. For example,
	 * CHANNEL_IN_STEREO gives 2, and 0 falls to the default and gives 1.
	 */
	public int checkChannel(int channelConfig) {
		int result = 1;
		switch (channelConfig) {
		case AudioFormat.CHANNEL_IN_DEFAULT:
		case AudioFormat.CHANNEL_CONFIGURATION_MONO:
		case AudioFormat.CHANNEL_IN_MONO:
			result = 1;
			break;
		case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
		case AudioFormat.CHANNEL_IN_STEREO:
			result = 2;
			break;
		default:
			result = 1;
			break;
		}
		return result;
	}

	/**
	 * Sets the callback to be invoked when an info/warning is available.
	 * 
	 * @param listener
	 *            the callback that will be run
	 */
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	public void setPictureCallback(Camera.PictureCallback cb) {
		mJpegCallback = cb;
	}
	
	/**
	 * The image arrives later as a compressed-image event, which also reads the camera from
	 * mCamLayer.
	 */
	public void takePicture(Camera.PictureCallback cb) {
		mJpegCallback = cb;
		native_takePicture();
	}

	/**
	 * Installs a listener that only logs, then binds events to the calling thread's looper, or
	 * else the main looper. Finally it registers with native code.
	 */
	void initHandler() {
		OnInfoListener info = new OnInfoListener<XEffectMediaRecorder>() {

			@Override
			public void onStartRecorder(XEffectMediaRecorder mr, String path) {
				if (DEBUG) {
					Log.i(TAG, "onStartRecorder path:" + path);
				}
			}

			@Override
			public void onStopRecorder(XEffectMediaRecorder mr, String path) {
				if (DEBUG) {
					Log.i(TAG, "onStopRecorder path:" + path);
				}
			}

			@Override
			public void onSmallBoxComplete(XEffectMediaRecorder mr,
					String smallFileName) {
				if (DEBUG) {
					Log.i(TAG, "onSmallBoxComplete path:" + smallFileName);
				}
			}

			@Override
			public void onPauseRecorder(XEffectMediaRecorder mr) {
				if (DEBUG) {
					Log.i(TAG, "onPauseRecorder");
				}
			}

			@Override
			public void onResumeRecorder(XEffectMediaRecorder mr) {
				if (DEBUG) {
					Log.i(TAG, "onResumeRecorder");
				}
			}
		};
		setOnInfoListener(info);
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {

			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {

			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		// A weak reference keeps native code from holding this object alive; postEventFromNative
		// drops events once it has been collected.
		native_setup(new WeakReference<XEffectMediaRecorder>(this));
	}

	/**
	 * Called from native code. Each event is wrapped in a Message so that listeners run on the
	 * handler's looper thread. Events are dropped when the recorder is gone or no handler exists.
	 */
	private static void postEventFromNative(Object this_ref, int what,
			int arg1, int arg2, Object obj) {
		XEffectMediaRecorder c = (XEffectMediaRecorder) ((WeakReference) this_ref)
				.get();
		if (c == null) {
			return;
		}
		if (c.mEventHandler != null) {
			Message m = c.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			c.mEventHandler.sendMessage(m);
		}
	}

	/**
	 * Codes 101 to 107 are recorder events and 4 is a focus result.
	 */
	private class EventHandler extends Handler {
		private XEffectMediaRecorder mXEffectMediaRecorder;
		private static final int MEDIA_RECORDER_EVENT_START = 101;
		private static final int MEDIA_RECORDER_EVENT_END = 102;
		private static final int MEDIA_RECORDER_EVENT_FRAME_DRAW = 103;
		private static final int MEDIA_RECORDER_EVENT_SMALL_BOX_COMPLETE = 104;
		private static final int MEDIA_RECORDER_EVENT_COMPRESSED_IMAGE = 105;
		private static final int MEDIA_RECORDER_EVENT_PAUSE = 106;
		private static final int MEDIA_RECORDER_EVENT_RESUME = 107;
		private static final int CAMERA_MSG_FOCUS = 4;

		public EventHandler(XEffectMediaRecorder mr, Looper looper) {
			super(looper);
			mXEffectMediaRecorder = mr;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MEDIA_RECORDER_EVENT_START:
				if (mOnInfoListener != null) {
					mOnInfoListener.onStartRecorder(mXEffectMediaRecorder,
							(String) msg.obj);
				}
				break;
			case MEDIA_RECORDER_EVENT_END:
				if (mOnInfoListener != null) {
					mOnInfoListener.onStopRecorder(mXEffectMediaRecorder,
							(String) msg.obj);
				}
				break;
			case MEDIA_RECORDER_EVENT_FRAME_DRAW:
				onFrameDraw(msg.arg1);
				break;
			case MEDIA_RECORDER_EVENT_SMALL_BOX_COMPLETE:
				if (mOnInfoListener != null) {
					mOnInfoListener.onSmallBoxComplete(mXEffectMediaRecorder,
							(String) msg.obj);
				}
				break;
			case MEDIA_RECORDER_EVENT_COMPRESSED_IMAGE:
				// Dereferences mCamLayer, so a camera layer must be set when a picture arrives.
				if (mJpegCallback != null) {
					mJpegCallback.onPictureTaken((byte[]) msg.obj, mCamLayer.getCamera());
				}
				break;
			case MEDIA_RECORDER_EVENT_PAUSE:
				if (mOnInfoListener != null) {
					mOnInfoListener.onPauseRecorder(mXEffectMediaRecorder);
				}
				break;
			case MEDIA_RECORDER_EVENT_RESUME:
				if (mOnInfoListener != null) {
					mOnInfoListener.onResumeRecorder(mXEffectMediaRecorder);
				}
				break;
			// The camera passed on is null when no camera layer is set.
			case CAMERA_MSG_FOCUS: {
				Camera c = null;
				if (mCamLayer != null) {
					c = mCamLayer.getCamera();
				}
				if (mAutoFocusCallback != null) {
					mAutoFocusCallback.onAutoFocus(msg.arg1 != 0, c);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	// ---------------------- native methods ----------------------
	private native final int native_setup(Object xeffectmediarecorder_this);

	private native final int native_release();

	private native final int native_setCamera(Camera mCamera);

	private native final int native_setAudioRecord(AudioRecord audioRecord,
			int sampleRateInHz, int nChannels, int audioFormat,
			int bufferSizeInBytes);

	private native final int native_setFrameParameters(int width, int height,
			long effectParam, int gllayerParam, byte[] dataParam);

	private native final int native_startPrivew();

	private native final int native_prepareRecorder(String outfile_name, String outpath, int vwidth,
			int vheight, int vbitrate, int vframeRate, int vangle, int abitrate,
			int achannels, int asampleRate,int bsmall);

	private native final int native_startRecorder();

	private native final int native_stopRecorder();
	
	private native final int native_pauseRecorder();

	private native final int native_resumeRecorder();
	
	private native final int native_takePicture();

	private native final int native_writeVideo(byte[] data, int length);

	private native final int native_writeAudio(byte[] data, int audioSize);

	private native final int native_setCallbackAudio(int f);

	private native final int native_readAudioData(byte[] buffer,
			int sampleSizeInShorts);

	// ---------------------------------------------------------------

	class EffectAudioRecorder {
		private AudioRecord mAudioRecord;
		private Thread mReadAudioData;
		private int mBufferSizeInBytes = 0;
		private boolean isReading = false;
		private XEffectMediaRecorder mXEffectMediaRecorder;

		public EffectAudioRecorder(XEffectMediaRecorder mr) {
			mXEffectMediaRecorder = mr;
		};

		/** Create a audio recorder. */
		public int initAudioRecorder() {
			// Releases any earlier AudioRecord, then opens 44.1 kHz 16-bit stereo capture. The
			// AudioRecord buffer is twice the minimum, while native code is told the minimum size
			// and 2 channels. Returns -1 if the recorder does not initialize; otherwise returns
			// the result of native_setAudioRecord.
			int result = 0;
			synchronized (this) {
				if (mAudioRecord != null) {
					mAudioRecord.stop();
					mAudioRecord.release();
				}
				mBufferSizeInBytes = AudioRecord.getMinBufferSize(44100,
						AudioFormat.CHANNEL_IN_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);
				if (DEBUG) {
					Log.i(TAG,
							"bufferSizeInBytes:" + mBufferSizeInBytes);
				}
				mAudioRecord = new AudioRecord(AudioSource.MIC, 44100,
						AudioFormat.CHANNEL_IN_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes * 2);
				if (mAudioRecord != null
						&& mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					mAudioRecord = null;
					result = -1;
				} else {
					if (mXEffectMediaRecorder != null) {
						result = mXEffectMediaRecorder.native_setAudioRecord(mAudioRecord, 44100,
								checkChannel(AudioFormat.CHANNEL_IN_STEREO),
								AudioFormat.ENCODING_PCM_16BIT,
								mBufferSizeInBytes);
					}
				}
			}
			return result;
		}

		public int getAudioBufferSizeInBytes() {
			return mBufferSizeInBytes;
		}

		/**
		 * isReading is set before the reader thread starts so its loop does not exit at once.
		 */
		public void startRecorder() {
			synchronized (this) {
				if (mAudioRecord != null) {
					isReading = true;
					mAudioRecord.startRecording();
					if (!USE_C_RECORDER_SOURCE) {
						mReadAudioData = new ReadAudioData();
						mReadAudioData.start();
					}
				}
			}
		}

		/**
		 * When the reader thread is used, it is joined before the AudioRecord is released, so read
		 * is not called on a released recorder. With mAudioRecord already null, a repeat call only
		 * skips the release.
		 */
		public void stopRecorder() {
			synchronized (this) {
				if (!USE_C_RECORDER_SOURCE) {
					try {
						isReading = false;
						mReadAudioData.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (mAudioRecord != null) {
					mAudioRecord.stop();
					mAudioRecord.release();
					mAudioRecord = null;
				}
			}
		}

		/**
		 * Reads up to one minimum-size buffer per pass and forwards only positive byte counts to
		 * native code.
		 */
		class ReadAudioData extends Thread {
			public void run() {
				byte[] audioData = new byte[mBufferSizeInBytes];
				int readsize = 0;
				while (isReading) {
					readsize = mAudioRecord.read(audioData, 0,
							mBufferSizeInBytes);
					if (AudioRecord.ERROR_INVALID_OPERATION != readsize) {
						if (readsize > 0 && mAudioRecord != null) {
							native_writeAudio(audioData, readsize);
						}
					}
				}
			}
		}
	}
}
