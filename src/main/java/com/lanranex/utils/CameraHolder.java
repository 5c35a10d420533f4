/*
 * Keeps a single shared android.hardware.Camera for the process and works out camera sizes and
 * display orientation. open, tryOpen, release and keep share a user count, the open device, its
 * id, its cached Parameters and a keep-alive deadline, all guarded by the instance lock. release
 * hands the device to releaseCamera, which closes it at once unless keep has set a deadline still
 * in the future. In that case a RELEASE_CAMERA message is posted to a background HandlerThread,
 * and an open before it fires cancels it and reconnects the same device. The static helpers pick
 * picture and preview sizes by exact match, area or aspect ratio.
 */
package com.lanranex.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.io.IOException;
import java.util.List;

public class CameraHolder {

	/**
	 * Created lazily by instance(), under the class lock so two first callers cannot make two
	 * holders.
	 */
	private static CameraHolder sHolder;
	private static final String TAG = "ZC_JAVA_CameraHolder";
	private static final int RELEASE_CAMERA = 1;
	/**
	 * Runs on the holder's own HandlerThread, so delayed releases do not depend on the caller's
	 * thread having a Looper.
	 */
	private final Handler mHandler;
	private static final boolean DEBUG = true;

	private int mNumberOfCameras;
	/**
	 * Number of current users of the device; the asserts in open and keep hold it at 0 or 1.
	 */
	private int mUsers = 0;
	/**
	 * Id of the open device, or -1 when mCameraDevice is null.
	 */
	private int mCameraId = -1;
	/**
	 * Parameters read at the first Camera.open, written back after each reconnect so settings
	 * survive a deferred release.
	 */
	private Parameters mParameters;
	private Camera mCameraDevice;
	private CameraInfo[] mInfo;
	/**
	 * Wall-clock time in ms until which the device must stay open after release; 0 means no
	 * keep-alive.
	 */
	private long mKeepBeforeTime = 0;

	public static synchronized CameraHolder instance() {
		if (sHolder == null) {
			sHolder = new CameraHolder();
		}
		return sHolder;
	}

	private class MyHandler extends Handler {
		MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELEASE_CAMERA:
				synchronized (CameraHolder.this) {
					// Checked again under the lock, because an open between posting and delivery
					// makes the user count nonzero and the device must then stay open.
					if (mUsers == 0) {
						releaseCamera();
					}
				}
				break;
			}
		}
	}

	/**
	 * Starts the looper thread before building the handler, which needs its Looper, and reads each
	 * camera's CameraInfo once.
	 */
	private CameraHolder() {
		HandlerThread ht = new HandlerThread("CameraHolder");
		ht.start();
		mHandler = new MyHandler(ht.getLooper());
		mNumberOfCameras = Camera.getNumberOfCameras();
		mInfo = new Camera.CameraInfo[mNumberOfCameras];

		for (int i = 0; i < mNumberOfCameras; i++) {
			mInfo[i] = new Camera.CameraInfo();
			Camera.getCameraInfo(i, mInfo[i]);
		}
	}

	public int getNumberOfCameras() {
		return mNumberOfCameras;
	}

	/**
	 * Returns the array held by the holder itself, so callers share its entries.
	 */
	public CameraInfo[] getcamCameraInfo() {
		return mInfo;
	}

	public synchronized Camera open(int cameraId) throws Exception {
		if (DEBUG) {
			Log.i(TAG, "[open] cameraIs" + cameraId);
		}
		// Fails with an AssertionError if the device is already held; tryOpen checks the count
		// first to avoid this.
		Assert(mUsers == 0, "mUser not equal to 0 mUsers:" + mUsers);
		// A device still open on another id, kept by keep or a pending release, is closed before
		// the new id is opened.
		if (mCameraDevice != null && mCameraId != cameraId) {
			mCameraDevice.release();
			mCameraDevice = null;
			mCameraId = -1;
		}
		if (mCameraDevice == null) {
			try {
				if (DEBUG) {
					Log.v(TAG, "open camera " + cameraId);
				}
				mCameraDevice = Camera.open(cameraId);
				mCameraId = cameraId;
			} catch (RuntimeException e) {
				Log.e(TAG, "fail to connect camera", e);
				throw new Exception(e);
			}
			// Parameters are cached only when the device is newly opened, and are reused on later
			// reconnects.
			mParameters = mCameraDevice.getParameters();
		} else {
			if (DEBUG) {
				Log.i(TAG, "[reconnect] ");
			}
			try {
				mCameraDevice.reconnect();
			} catch (IOException e) {
				Log.e(TAG, "reconnect failed");
				throw new Exception(e);
			}
			mCameraDevice.setParameters(mParameters);
		}
		++mUsers;
		// A pending deferred release is cancelled and the deadline cleared, so this user's device
		// is not closed under it.
		mHandler.removeMessages(RELEASE_CAMERA);
		mKeepBeforeTime = 0;
		return mCameraDevice;
	}

	/**
	 * Returns null instead of throwing when the camera is already held or cannot be opened.
	 */
	public synchronized Camera tryOpen(int cameraId) {
		if (DEBUG) {
			Log.i(TAG, "[tryOpen] " + "cameraId：" + cameraId);
		}
		try {
			return mUsers == 0 ? open(cameraId) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized void release() {
		if (DEBUG) {
			Log.i(TAG, "[release] ");
		}
		// Does nothing when there is no user, so a second release is ignored.
		if (mUsers == 1) {
			--mUsers;
			mCameraDevice.stopPreview();
			releaseCamera();
		}
	}
	
	public synchronized void keep() {
		// keep the camera alive for 3 seconds after release
		if (DEBUG) {
			Log.i(TAG, "[keep] ");
		}
		Assert(mUsers == 1 || mUsers == 0, "mUser not equal to 0 mUsers:" + mUsers);
		// Example: keep at t=1000 ms, then release at t=2000 ms; releaseCamera posts a message
		// delayed 2000 ms and the device closes at t=4000 ms.
		mKeepBeforeTime = System.currentTimeMillis() + 3000;
	}

	private synchronized void releaseCamera() {
		if (DEBUG) {
			Log.i(TAG, "[releaseCamera]");
		}
		Assert(mUsers == 0, "mUser not equal to 0 mUsers:" + mUsers);
		Assert(mCameraDevice != null, "mCameraDevice is null");
		long now = System.currentTimeMillis();
		// Until the deadline passes, the device stays open and the release is retried by the
		// handler after the remaining time.
		if (now < mKeepBeforeTime) {
			mHandler.sendEmptyMessageDelayed(RELEASE_CAMERA, mKeepBeforeTime
					- now);
			return;
		}
		mCameraDevice.release();
		mCameraDevice = null;
		mCameraId = -1;
	}

	/**
	 * Throws whether or not JVM assertions are enabled.
	 */
	private void Assert(boolean cond, String message) {
		if (!cond) {
			throw new AssertionError(message);
		}
	}

	/**
	 * Get the maximum supported picture size.
	 * 
	 * @param camera
	 *            {@link Camera}
	 * @return The maximum supported picture size.
	 */
	public static Size getCameraPictureMaxSize(Camera camera) {
		if (camera == null) {
			Log.e(TAG, "[getCameraPictureMaxSize] camera is null");
			return null;
		}
		List<Size> picSizes = camera.getParameters().getSupportedPictureSizes();
		Size picSize = null;
		if (picSizes.size() > 0) {
			picSize = picSizes.get(0);
		} else {
			return null;
		}
		int size = picSize.width * picSize.height;
		int tmp = 0;
		for (int i = 0; i < picSizes.size(); i++) {
			Size tmpSize = picSizes.get(i);
			tmp = tmpSize.width * tmpSize.height;
			// Strict comparison, so among sizes of equal area the earliest in the list wins.
			if (tmp > size) {
				picSize = tmpSize;
				size = tmp;
			}
		}
		return picSize;
	}

	/**
	 * Prefers the largest video size when the preview list has the same exact dimensions,
	 * otherwise falls back to the largest preview size.
	 */
	public static Size getMaxOptimalSize(List<Size> preivewsizes,
			List<Size> videosizes) {
		Size picSize = null;
		if (videosizes != null && preivewsizes != null) {
			picSize = getMaxSize(videosizes);
			boolean contain = containsSize(preivewsizes, picSize.width,
					picSize.height);
			if (contain) {
				return picSize;
			}
		}
		picSize = getMaxSize(preivewsizes);
		return picSize;
	}

	/**
	 * Returns the largest-area size, the earliest on ties, or null for an empty list.
	 */
	public static Size getMaxSize(List<Size> sizes) {
		Size picSize = null;
		if (sizes.size() > 0) {
			picSize = sizes.get(0);
		} else {
			return null;
		}
		int size = picSize.width * picSize.height;
		int tmp = 0;
		for (int i = 0; i < sizes.size(); i++) {
			Size tmpSize = sizes.get(i);
			tmp = tmpSize.width * tmpSize.height;
			if (tmp > size) {
				picSize = tmpSize;
				size = tmp;
			}
		}
		return picSize;
	}

	/**
	 * True only for an entry with exactly the given width and height.
	 */
	public static boolean containsSize(List<Size> sizes, int w, int h) {
		if (sizes.size() <= 0) {
			return false;
		}
		Size tmpSize = null;
		for (int i = 0; i < sizes.size(); i++) {
			tmpSize = sizes.get(i);
			if (tmpSize.width == w && tmpSize.height == h) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the supported preview size matching the default size, or the one
	 * closest to it in area.
	 * 
	 * @param camera
	 *            {@link Camera}
	 * @param defaultSize
	 *            The default preview size.
	 * @return The matching preview size.
	 */
	public static Size getCameraPreviewMatchSize(Camera camera, Size defaultSize) {
		if (camera == null) {
			Log.e(TAG, "[getCameraPreviewMatchSize] camera is null");
			return defaultSize;
		}
		Size picSize = defaultSize;
		List<Size> prevSizes = camera.getParameters()
				.getSupportedPreviewSizes();
		// try to find match preview size.
		boolean find = false;
		Size tmpSize = null;
		for (int i = 0; i < prevSizes.size(); i++) {
			tmpSize = prevSizes.get(i);
			if (tmpSize.width == picSize.width
					&& tmpSize.height == picSize.height) {
				find = true;
				break;
			}
		}
		if (find) {
			return picSize;
		}

		int size = picSize.width * picSize.height;
		int tmpdiff = 0;
		int diff = 0;
		for (int i = 0; i < prevSizes.size(); i++) {
			tmpSize = prevSizes.get(i);
			// Example: default 1280x720 (921600); 1920x1080 differs by 1152000 and 960x720 by
			// 230400, so 960x720 is chosen.
			tmpdiff = Math.abs(size - (tmpSize.width * tmpSize.height));
			// diff == 0 acts as a "nothing chosen yet" sentinel, so the first entry is always
			// taken.
			if (diff > tmpdiff || diff == 0) {
				diff = tmpdiff;
				picSize = tmpSize;
			}
		}
		return picSize;
	}

	/**
	 * Get the supported picture size matching the given size, or the one
	 * closest to it in area.
	 * 
	 * @param camera
	 *            {@link Camera}
	 * @param width
	 *            The wanted picture width.
	 * @param height
	 *            The wanted picture height.
	 * @return The matching picture size.
	 */
	public static Size getCameraPictureMatchSize(Camera camera, int width,
			int height) {
		if (camera == null) {
			Log.e(TAG, "[getCameraPictureMatchSize] camera is null");
			return null;
		}
		// On an exact match this newly built Size is returned, not the element from the supported
		// list.
		Size picSize = camera.new Size(width, height);
		List<Size> pictSizes = camera.getParameters()
				.getSupportedPictureSizes();
		// check if contains the wanted size
		boolean find = false;
		Size tmpSize = null;
		for (int i = 0; i < pictSizes.size(); i++) {
			tmpSize = pictSizes.get(i);
			if (tmpSize.width == picSize.width
					&& tmpSize.height == picSize.height) {
				find = true;
				break;
			}
		}
		if (find) {
			return picSize;
		}
		int size = picSize.width * picSize.height;
		int tmpdiff = 0;
		int diff = 0;
		for (int i = 0; i < pictSizes.size(); i++) {
			tmpSize = pictSizes.get(i);
			tmpdiff = Math.abs(size - (tmpSize.width * tmpSize.height));
			if (diff > tmpdiff || diff == 0) {
				diff = tmpdiff;
				picSize = tmpSize;
			}
		}
		return picSize;
	}

	/**
	 * Get the optimal preview size.
	 * 
	 * @param view
	 *            The view showing the preview
	 * @param sizes
	 *            List of {@link Camera.Size}
	 * @param targetRatio
	 *            The wanted aspect ratio
	 * @return The optimal preview size.
	 */
	public static Size getOptimalPreviewSize(View view, List<Size> sizes,
			double targetRatio) {
		final double ASPECT_TOLERANCE = 0.05;
		if (sizes == null)
			return null;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int previewWidth = view.getWidth() - view.getPaddingLeft()
				- view.getPaddingRight();
		int previewHeight = view.getHeight() - view.getPaddingTop()
				- view.getPaddingBottom();
		// Compares heights against the shorter side of the view's content area; before layout the
		// view is 0x0, so the smallest height wins.
		int targetHeight = Math.min(previewHeight, previewWidth);
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			// Example: with targetRatio 16/9, 1920x1080 (1.778) passes and 800x600 (1.333) is
			// skipped.
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;

			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// No size was within the ratio tolerance, so the ratio is ignored and only height
		// closeness counts.
		if (optimalSize == null) {
			Log.v(TAG, "No preview size match the aspect ratio");
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Returns an exact width/height match if one exists, otherwise the size whose aspect ratio is
	 * nearest, the earliest on ties.
	 */
	public static Size getOptimalPreviewSize2(List<Size> sizes, int width,
			int height) {
		final double ASPECT_TOLERANCE = 0.05;
		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		double targetRatio = (double) width / height;
		for (Size size : sizes) {
			if (size.width == width && size.height == height) {
				return size;
			}
		}
		// Example: width 1000, height 1000 gives ratio 1.0; 1280x720 differs by 0.778 and 640x480
		// by 0.333, so 640x480 is returned.
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			double diff = Math.abs(ratio - targetRatio);
			if (diff < minDiff) {
				minDiff = diff;
				optimalSize = size;
			}
		}
		return optimalSize;
	}

	/**
	 * Converts the display's Surface rotation constant to degrees, with 0 for any other value.
	 */
	private static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
		return 0;
	}

	public static void setCameraDisplayOrientation(Activity activity,
			int cameraId, Camera camera) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = getDisplayRotation(activity);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: front camera with orientation 270 on a display turned 90 gives
			// (270+90)%360=0, mirrored to (360-0)%360=0.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// Example: back camera with orientation 90 on a display turned 270 gives
			// (90-270+360)%360=180.
			result = (info.orientation - degrees + 360) % 360;
		}
		Log.i(TAG, "[setCameraDisplayOrientation] " + "info.orientation"
				+ info.orientation + ",info.facing:" + info.facing);
		camera.setDisplayOrientation(result);
	}
}
