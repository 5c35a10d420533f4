/*
 * Wraps the platform MediaRecorder around the camera supplied by a CamLayerInterface and tracks a
 * small status machine through prepare, start, pause/resume, stop and release. setVideoMode runs
 * first: it picks the resolution and frame rate, taken from a CamcorderProfile in high mode or
 * from a preview size near 640x480 in common mode, and writes the preview, video and picture sizes
 * into the camera parameters. prepare then unlocks the camera and builds the recorder from those
 * fields and the output path. The info listener is told of each start, pause, resume and stop.
 * Error, max-duration and max-filesize events end the recording, and a one-shot preview callback
 * can hand one frame out as RGBA.
 */
package com.lanranex.local;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanranex.utils.CameraHolder;
import com.lanranex.utils.JavaReflect;
import com.lanranex.utils.XUtils;

import effect.CamLayerInterface;
import effect.EffectType;
import effect.XEffectJniUtils;
import effect.XMediaRecorderInterface;

import java.io.IOException;
import java.util.List;

public class AMediaRecorder implements XMediaRecorderInterface,
		MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
	private static final String TAG = "ZC_JAVA_AMediaRecorder";
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	/**
	 * Status codes are only compared for equality, never ordered; after stop the status is STOPPED
	 * even though the recorder has already been released.
	 */
	private static final int STATUS_INIT = 0;
	private static final int STATUS_PREPARED = 2;
	private static final int STATUS_RECORDING = 3;
	private static final int STATUS_PAUSED = 5;
	private static final int STATUS_STOPPED = 4;
	private int mStatus = STATUS_INIT;
	private CamcorderProfile mProfile = null;
	private CamLayerInterface mCamLayerInterface;
	private EffectType.CamaraMode mMode = EffectType.CamaraMode.DEF_VIDEO_HEIGHT;
	private String mPath;
	/**
	 * Width and height stay 0 and the frame rate stays 30 until setVideoMode fills them in from
	 * the chosen mode.
	 */
	private int mWidth = 0, mHeight = 0, mPreviewFrameRate = 30, mMaxDuration = 600;
	private MediaRecorder mMediaRecorder;
	/**
	 * True while this process holds the camera lock; it is false only between the unlock in
	 * prepare and the relock in releaseMediaRecorder, so lock is called at most once per unlock.
	 */
	private boolean mCameraLock = true;

	public AMediaRecorder(CamLayerInterface camInterface) {
		mCamLayerInterface = camInterface;
		this.mStatus = STATUS_INIT;
	}

	private XMediaRecorderInterface.OnInfoListener<AMediaRecorder> mOnInfoListener;

	public void setOnInfoListener(XMediaRecorderInterface.OnInfoListener listener) {
		this.mOnInfoListener = listener;
	}

	/**
	 * prepare init mediarecorder
	 * 
	 * @param path
	 *            effect file save path
	 * @return the return value is 0 is init success,-1 init failed
	 */
	public int prepare(String path) {
		if (DEBUG)
			Log.v(TAG, "[prepare] mStatus" + mStatus + ",mMode:" + mMode);
		if (mCamLayerInterface == null) {
			Log.e(TAG, "mCamLayerInterface is null");
			return -1;
		}
		if (mCamLayerInterface.getCamera() == null) {
			Log.e(TAG, "camera is null");
			return -1;
		}
		// prepare is accepted only from INIT or STOPPED; any other state means a recorder is
		// already configured or running.
		if (mStatus != STATUS_INIT && mStatus != STATUS_STOPPED) {
			Log.e(TAG, "mMediaRecorder already prepare");
			return -1;
		}
		// Unreachable while the status rules hold, because a fresh or stopped recorder has been
		// released by releaseMediaRecorder, which nulls it.
		if (mMediaRecorder != null) {
			Log.e(TAG, "mMediaRecorder already init");
			return 0;
		}
		mMediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder can only use a camera that the app has unlocked; clearing the flag
			// right away lets releaseMediaRecorder relock it even if a later setup step throws.
			mCamLayerInterface.getCamera().unlock();
			mCameraLock = false;
			mMediaRecorder.setCamera(mCamLayerInterface.getCamera());
			// MediaRecorder needs its sources set before the profile or output format, encoders
			// after the format, and prepare last; moving these calls breaks that order.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			// High mode relies on the profile chosen by setVideoMode; if none was chosen, the
			// dereference throws and the catch below makes prepare return -1.
			if (mMode == EffectType.CamaraMode.DEF_VIDEO_HEIGHT) {
				Log.i(TAG, "audioBitRate:" + mProfile.audioBitRate
						+ ",audioChannels:" + mProfile.audioChannels
						+ ",audioCodec:" + mProfile.audioCodec
						+ ",audioSampleRate:" + mProfile.audioSampleRate
						+ ",fileFormat:" + mProfile.fileFormat
						+ ",quality:" + mProfile.quality
						+ ",videoBitRate:" + mProfile.videoBitRate
						+ ",videoCodec:" + mProfile.videoCodec
						+ ",videoFrameHeight:" + mProfile.videoFrameHeight
						+ ",videoFrameRate:" + mProfile.videoFrameRate
						+ ",videoFrameWidth:" + mProfile.videoFrameWidth
						+ ",duration:" + mProfile.duration);
				mMediaRecorder.setProfile(mProfile);
			} else {
				// Common mode builds the settings by hand: MPEG-4 with AAC and H.264, 1024*1024 =
				// 1,048,576 bit/s video, 128*1024 = 131,072 bit/s stereo audio at 44.1 kHz, at the
				// size picked by setVideoMode.
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mMediaRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mMediaRecorder
						.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				mMediaRecorder.setVideoFrameRate(mPreviewFrameRate);
				mMediaRecorder.setAudioChannels(2);
				mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
				mMediaRecorder.setAudioEncodingBitRate(128 * 1024);
				mMediaRecorder.setAudioSamplingRate(44100);
				mMediaRecorder.setVideoSize(mWidth, mHeight);
			}

			mMediaRecorder.setOutputFile(path);
			// The orientation hint tags the file with the camera rotation so players display it
			// upright; the pixels themselves are not rotated.
			mMediaRecorder.setOrientationHint(mCamLayerInterface
					.getCameraRotation());
			mMediaRecorder.setPreviewDisplay(mCamLayerInterface.getSurfaceView()
					.getHolder().getSurface());
			mMediaRecorder.prepare();
		} catch (Exception e) {
			// A failed setup or prepare releases the recorder and relocks the camera, returning
			// to STATUS_INIT so prepare can be called again.
			releaseMediaRecorder();
			e.printStackTrace();
			return -1;
		}
		// Listeners are attached only after a successful prepare, so a failed setup never calls
		// back into this object.
		mMediaRecorder.setOnErrorListener(this);
		mMediaRecorder.setOnInfoListener(this);
		this.mPath = path;
		this.mStatus = STATUS_PREPARED;
		return 0;
	}

	/**
	 * Shared cleanup for failed prepare, failed start, stop and release: it resets and frees the
	 * recorder, relocks the camera if it is unlocked, and puts the status back to INIT.
	 */
	private void releaseMediaRecorder() {
		if (DEBUG)
			Log.v(TAG, "[releaseMediaRecorder] mStatus" + mStatus);
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		if (mCamLayerInterface != null && mCamLayerInterface.getCamera() != null
				&& !mCameraLock) {
			mCamLayerInterface.getCamera().lock();
			mCameraLock = true;
		}
		this.mStatus = STATUS_INIT;
	}

	/**
	 * call mediarecorder.start
	 * 
	 * @return the return value is 0 is start success,-1 start failed
	 */
	public int start() {
		if (DEBUG)
			Log.v(TAG, "[start] mStatus" + mStatus);
		if (mMediaRecorder == null) {
			Log.e(TAG, "mediarecorder not initialize");
			return -1;
		}
		// After stop the recorder is null, so the null check above already rejects a stopped
		// recorder and in practice only PREPARED gets through.
		if (mStatus != STATUS_PREPARED && mStatus != STATUS_STOPPED) {
			Log.e(TAG, "mMediaRecorder already start");
			return -1;
		}

		try {
			mMediaRecorder.start();
		} catch (Exception e) {
			releaseMediaRecorder();
			e.printStackTrace();
			return -1;
		}
		// The listener runs before the status changes, so a getStatus call inside onStartRecorder
		// still reports PREPARED.
		if (this.mOnInfoListener != null)
			this.mOnInfoListener.onStartRecorder(this, mPath);
		this.mStatus = STATUS_RECORDING;
		return 0;
	}

	/**
	 * judge the mediarecorder is support pause and resume
	 * 
	 * @return true is or false is not
	 */
	public boolean isSupportPauseAndResume() {
		boolean isTemporary;
		MediaRecorder recorder;
		// An existing recorder is only inspected; a temporary one created just for the lookup is
		// released afterwards.
		if (mMediaRecorder != null) {
			recorder = mMediaRecorder;
			isTemporary = false;
		} else {
			recorder = new MediaRecorder();
			isTemporary = true;
		}
		// Pause and resume count as supported only if both lookups succeed on the recorder
		// instance.
		boolean findPause = XUtils.isFindMethodName(recorder, "pause");
		boolean findResume = XUtils.isFindMethodName(recorder, "resume");
		if (isTemporary) {
			recorder.release();
		}
		if (findPause && findResume) {
			return true;
		} else
			return false;
	}

	/**
	 * call mediarecorder.pause
	 * 
	 * @return the return value is 0 is pause success,-1 pause failed
	 */
	public int pause() throws Exception {
		if (DEBUG)
			Log.v(TAG, "[pause] mStatus" + mStatus);
		// RECORDING is set only after a successful start, so the recorder is non-null here; a
		// false result from the reflective call leaves the status unchanged.
		if (mStatus != STATUS_RECORDING) {
			Log.e(TAG, "mMediaRecorder must recording");
			return -1;
		}
		boolean bo = XUtils.callPauseAndResumeMethodByName(mMediaRecorder,
				"pause");
		if (!bo) {
			Log.e(TAG, "mMediaRecorder pause failed");
			return -1;
		}
		if (this.mOnInfoListener != null)
			this.mOnInfoListener.onPauseRecorder(this);
		mStatus = STATUS_PAUSED;
		return 0;
	}

	/**
	 * call mediarecorder.resume
	 * 
	 * @return the return value is 0 is resume success,-1 resume failed
	 */
	public int resume() throws Exception {
		if (DEBUG)
			Log.v(TAG, "[resume] mStatus" + mStatus);
		// Resume is accepted only from PAUSED and restores RECORDING only when the reflective call
		// reports success.
		if (mStatus != STATUS_PAUSED) {
			Log.e(TAG, "mMediaRecorder must paused");
			return -1;
		}
		boolean bo = XUtils.callPauseAndResumeMethodByName(mMediaRecorder,
				"resume");
		if (!bo) {
			Log.e(TAG, "mMediaRecorder resume failed");
			return -1;
		}
		if (this.mOnInfoListener != null)
			this.mOnInfoListener.onResumeRecorder(this);
		mStatus = STATUS_RECORDING;
		return 0;
	}

	/**
	 * call mediarecorder.stop
	 * 
	 * @return the return value is 0 is stop success,-1 stop failed
	 */
	public int stop() {
		if (DEBUG)
			Log.v(TAG, "[stop] mStatus" + mStatus);
		if (mMediaRecorder == null) {
			Log.e(TAG, "mediarecorder not initialize");
			return -1;
		}
		if (mStatus != STATUS_RECORDING && mStatus != STATUS_PAUSED) {
			Log.e(TAG, "mMediaRecorder already start");
			return -1;
		}
		// The listeners are detached first, because onError and onInfo themselves call stop and
		// must not re-enter it while the recorder shuts down.
		mMediaRecorder.setOnErrorListener(null);
		mMediaRecorder.setOnInfoListener(null);
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid data was recorded; that
			// is swallowed here, and the listener is still told and the recorder still released.
			mMediaRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.mOnInfoListener != null)
			this.mOnInfoListener.onStopRecorder(this, mPath);
		releaseMediaRecorder();
		// This overrides the INIT set by releaseMediaRecorder, so getStatus reports a stop and
		// prepare accepts the state.
		mStatus = STATUS_STOPPED;
		return 0;
	}

	/**
	 * call mediarecorder.release
	 * 
	 * @return always 0
	 */
	public int release() {
		if (DEBUG)
			Log.v(TAG, "[release] mStatus" + mStatus);
		// Safe to call in any state; it always ends in INIT with the camera relocked.
		releaseMediaRecorder();
		return 0;
	}

	/**
	 * Sets the high or low layer resolution.
	 * 
	 * @param mode
	 *            "CamaraMode.DEF_VIDEO_HEIGHT is high", "CamaraMode.DEF_VIDEO_COMMON is low"
	 * @exception IllegalArgumentException
	 *                if mode isn't CamaraMode.DEF_VIDEO_HEIGHT or
	 *                CamaraMode.DEF_VIDEO_COMMON
	 * @exception Exception
	 *                if the camera is not open
	 */
	public void setVideoMode(EffectType.CamaraMode mode) throws Exception {
		if (DEBUG)
			Log.v(TAG, "[setVideoMode] mode" + mode.name());
		if (mCamLayerInterface.getCamera() == null
				|| mCamLayerInterface.getCameraId() < 0)
			throw new Exception("please open camera");
		this.mMode = mode;
		// The frame rate is reset to 30 for each call; high mode then replaces it with the
		// profile's rate.
		this.mPreviewFrameRate = 30;
		if (mMode == EffectType.CamaraMode.DEF_VIDEO_HEIGHT) {
			mProfile = CamcorderProfile.get(mCamLayerInterface.getCameraId(),
					CamcorderProfile.QUALITY_HIGH);
			Camera.Parameters params = mCamLayerInterface.getParameter();
			if (params != null) {
				try {
					List<Camera.Size> videoSizes = JavaReflect.getSupportedVideoSizes(params);
					if (videoSizes != null){
						if (DEBUG){
							for (int i = 0; i < videoSizes.size(); i++) {
								Log.i(TAG, "[videoSizes] w:" + videoSizes.get(i).width + "h:" + videoSizes.get(i).height);
							}
						}
						boolean containVideo = CameraHolder
								.containsSize(videoSizes,
										mProfile.videoFrameWidth,
										mProfile.videoFrameHeight);
						boolean containPreview = CameraHolder.containsSize(
								params.getSupportedPreviewSizes(),
								mProfile.videoFrameWidth,
								mProfile.videoFrameHeight);
						// If the QUALITY_HIGH size is missing from either the supported video
						// sizes or the preview sizes, the 720p profile is used instead, when that
						// constant can be read and is positive; any exception keeps the
						// QUALITY_HIGH profile.
						if (!containVideo || !containPreview) {
							// QUALITY_720P is looked up reflectively since older SDKs lack it
							int value = Integer.valueOf(JavaReflect.getPropertyValueByName(
									CamcorderProfile.class, "QUALITY_720P")+"");
							if (value >0) {
								Log.i(TAG,"change QUALITY_HIGH to QUALITY_720P");
								mProfile = CamcorderProfile.get(
										mCamLayerInterface.getCameraId(),
										value);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The chosen profile supplies the size, the frame rate and the maximum duration for
			// the whole session.
			mWidth = mProfile.videoFrameWidth;
			mHeight = mProfile.videoFrameHeight;
			mPreviewFrameRate = mProfile.videoFrameRate;
			mMaxDuration = mProfile.duration;
		} else if (mMode == EffectType.CamaraMode.DEF_VIDEO_COMMON) {
			Camera camera = mCamLayerInterface.getCamera();
			// Common mode starts from a 640x480 target and lets CameraHolder map it onto a size
			// for the open camera.
			Camera.Size defaultsize = camera.new Size(640, 480);

			defaultsize = CameraHolder.getCameraPreviewMatchSize(
					mCamLayerInterface.getCamera(), defaultsize);
			mWidth = defaultsize.width;
			mHeight = defaultsize.height;
		}else{
			throw new IllegalArgumentException("video mode [" + mode.name()
					+ "] illegality");
		}
		
		// Camera parameters are rewritten only when not recording, because changing the preview
		// size mid-recording would disturb the encoder input.
		if (mStatus != AMediaRecorder.STATUS_RECORDING){
			Camera.Parameters params = mCamLayerInterface.getParameter();
			if (params != null){
				Log.i(TAG,"source size:[" + mWidth + "x" + mHeight + "]");
				boolean containsSize = CameraHolder.containsSize(params.getSupportedPreviewSizes(), mWidth, mHeight);
				// When the chosen size is not a supported preview size, the largest fitting size
				// from the preview and video lists is used and is written into the profile too, so
				// setProfile in prepare records at the same size.
				if (!containsSize) {
					List<Camera.Size> videoSizes = null;
					try {
						videoSizes = JavaReflect.getSupportedVideoSizes(params);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Camera.Size maxsize = CameraHolder.getMaxOptimalSize(params.getSupportedPreviewSizes(), videoSizes);
					Log.i(TAG,"change size:[" + mWidth + "x" + mHeight + "] to [" + maxsize.width + "x" + maxsize.height + "]");
					mProfile.videoFrameWidth = maxsize.width;
					mProfile.videoFrameHeight = maxsize.height;
					mWidth = mProfile.videoFrameWidth;
					mHeight = mProfile.videoFrameHeight;
				}
				params.setPreviewSize(mWidth, mHeight);
				params.setPreviewFrameRate(mPreviewFrameRate);
				Log.i(TAG,"video-size:[" + mWidth + "x" + mHeight + "]");
				// The raw "video-size" key takes "WxH", for example "1280x720".
				params.set("video-size", mWidth + "x" + mHeight);
				// The picture size is matched to the video size when a match exists; otherwise the
				// camera's current picture size is kept.
				Camera.Size picsize = CameraHolder.getCameraPictureMatchSize(mCamLayerInterface.getCamera(), mWidth, mHeight);
				if (picsize != null){
					params.setPictureSize(picsize.width, picsize.height);
					Log.i(TAG,"pic-size:[" + picsize.width + "x" + picsize.height + "]");
				}
				mCamLayerInterface.setParameter(params);
			}
		}
	}

	@SuppressWarnings("unused")
	private boolean isSupported(String value, List<String> supported) {
		return supported.contains(value);
	}

	/**
	 * get video width
	 * 
	 * @return video width
	 */
	public int getVideoWidth() {
		return mWidth;
	}

	/**
	 * get video height
	 * 
	 * @return video height
	 */
	public int getVideoHeight() {
		return mHeight;
	}

	/**
	 * get recording status
	 * 
	 * @return recording status
	 */
	public int getStatus() {
		if (DEBUG)
			Log.i(TAG, "[getStatus] status:" + mStatus);
		return this.mStatus;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		if (DEBUG)
			Log.v(TAG, "[onError] mStatus" + mStatus + ",what:" + what);
		// Only the unknown-error code ends the recording; other error codes are logged and
		// ignored.
		if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
			Log.e(TAG, "mediarecorder is error");
			stop();
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (DEBUG)
			Log.v(TAG, "[onInfo] mStatus" + mStatus + ",what:" + what + ",extra:" + extra);
		// Reaching either the duration limit or the file size limit ends the recording through the
		// normal stop path.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			Log.e(TAG, "mediarecorder MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
			stop();
		} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			Log.e(TAG, "mediarecorder MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
			stop();
		}
	}

	private Camera.PictureCallback mJpegCallback;

	/**
	 * tack picture in recording
	 * 
	 * @param callback
	 *            picture callback
	 */
	public void setPictureCallback(Camera.PictureCallback callback) {
		if (DEBUG)
			Log.v(TAG, "[setPictureCallback] mStatus" + mStatus);
		// The callback is kept until the next preview frame, which the one-shot callback delivers
		// to TackPicture.
		mJpegCallback = callback;
		mCamLayerInterface.setOneShotPreviewCallback(new TackPicture());
	}

	/**
	 * Turns a single YUV420SP preview frame into RGBA with 4 bytes per pixel, so 1280x720 needs
	 * 3,686,400 bytes, and passes that buffer to the stored PictureCallback instead of JPEG data.
	 */
	public class TackPicture implements Camera.PreviewCallback {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (DEBUG)
				Log.i(TAG, "[onPreviewFrame] data.length:" + data.length);
			if (mJpegCallback != null && data != null) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				byte[] rgba = new byte[size.width * size.height * 4];
				XUtils.decodeYUV420SP(rgba, data, size.width, size.height);
				mJpegCallback.onPictureTaken(rgba, camera);
				// Clearing the callback ignores any later frames until setPictureCallback is
				// called again.
				mJpegCallback = null;
			}
		}
	}
}
