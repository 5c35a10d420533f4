/*
 * A GLSurfaceView using OpenGL ES 2 into which native code draws video. Construction runs
 * native_setup, which fills mNativeContext, and then installs a renderer that draws only when a
 * render is requested. The video size, rotation and mirror flag live in Java fields, and the
 * renderer reads them on each draw with the surface size it was last given. A listener, if set,
 * hears surfaceCreated after the view handles it itself. release drops the listener and then frees
 * the native side.
 */
package effect;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import com.lanranex.workers.XMediaPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view the engine draws video into. Native code owns the drawing: the renderer hands each frame
 * to it with the video size, rotation and mirror last set here.
 */
public class XGLLayer extends GLSurfaceView implements GLLayerInterface {
	private static final String TAG = "ZC_JAVA_XGLLayer";
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;

	/**
	 * Filled by native_setup; the recorder and the player hand it to native code.
	 */
	private int mNativeContext; // accessed by native methods
	private int mVideoWidth;
	private int mVideoHeight;
	private int mOrientation = 0;
	private boolean mMirror = false;
	private XMediaPlayer.XMediaPlayerInfoListener mSurfaceListener;

	static {
		XEffectJniUtils.loaderJni();
	}

	public XGLLayer(Context context, int width, int height) {
		this(context, width, height, false);
	}

	/**
	 * @param isPlayer true when the layer shows a player's frames, false for a camera preview
	 */
	public XGLLayer(Context context, int width, int height, boolean isPlayer) {
		super(context);
		mVideoWidth = width;
		mVideoHeight = height;
		// Runs before the renderer is set, so the native context exists before any draw can
		// happen.
		native_setup(isPlayer ? 1 : 0);
		setEGLContextClientVersion(2);
		setRenderer(new XGLRenderer());
		// Frames are drawn only on requestRender or surface events. changeRotation requests one
		// itself, while new video sizes and mirror changes wait for the next draw.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public int getNativeContext() {
		return mNativeContext;
	}

	public void setSurfaceListener(XMediaPlayer.XMediaPlayerInfoListener listener) {
		mSurfaceListener = listener;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (DEBUG)
			Log.i(TAG, "[surfaceCreated]");
		// The superclass handles the surface first, and only then is the listener told.
		super.surfaceCreated(holder);
		if (mSurfaceListener != null) {
			mSurfaceListener.onSurfaceCreated();
		}
	}

	@Override
	public void resetVideoSize(int width, int height) {
		if (DEBUG)
			Log.i(TAG, "[resetVideoSize] width:" + width + ",height:" + height);
		mVideoWidth = width;
		mVideoHeight = height;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	@Override
	public void changeRotation(int angle) {
		if (DEBUG)
			Log.i(TAG, "[changeRotation] angle:" + angle);
		mOrientation = angle;
		requestRender();
	}

	public int getOrientation() {
		return mOrientation;
	}

	public void changeFrontCamera() {
		mMirror = true;
	}

	public void changeBrackCamera() {
		mMirror = false;
	}

	public void release() {
		if (DEBUG)
			Log.i(TAG, "[release]");
		mSurfaceListener = null;
		native_release();
	}

	private class XGLRenderer implements GLSurfaceView.Renderer {
		private int mSurfaceWidth;
		private int mSurfaceHeight;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			mSurfaceWidth = width;
			mSurfaceHeight = height;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Each draw uses the latest field values. For example, after changeFrontCamera and
			// changeRotation(90) native code gets angle 90 and mirror 1.
			native_drawFrame(mSurfaceWidth, mSurfaceHeight, mVideoWidth, mVideoHeight,
					mOrientation, mMirror ? 1 : 0);
		}
	}

	private native int native_setup(int isPlayer);

	private native int native_drawFrame(int surfaceWidth, int surfaceHeight, int videoWidth,
			int videoHeight, int angle, int mirror);

	private native int native_release();
}
