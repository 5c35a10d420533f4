/*
 * Puts one recording facade over two back ends. When the plugin is usable, calls go to an
 * XEffectMediaRecorder that is fed the camera layer, the GL layer and the effects. Otherwise they
 * go to an AMediaRecorder built on the camera layer. The constructor builds the XWgSurfaceView,
 * which supplies the CamLayer and GL layer used throughout, and each public call checks
 * isPluginUseable() to pick a path. Callers are expected to construct, call startPreview to open
 * the camera and size the surface, record with start/pause/resume/stop, then release. The inner
 * XCameraZoom and XCameraFocus turn touch gestures into camera zoom and autofocus calls.
 */
package com.lanranex.local.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioFormat;
import android.util.Log;
import android.view.MotionEvent;

import com.lanranex.local.AMediaRecorder;
import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.PluginUtils;
import com.lanranex.wedget.XWgFocusView;
import com.lanranex.wedget.XWgPreviewFrameLayout;
import com.lanranex.wedget.XWgScaleZoomView;
import com.lanranex.wedget.XWgSurfaceView;

import effect.CamLayer;
import effect.EffectType.CamaraMode;
import effect.EffectType.FlashMode;
import effect.XEffectJniUtils;
import effect.XEffectMediaRecorder;
import effect.XEffects;
import effect.XGLLayer;
import effect.XMediaRecorderInterface;

import java.io.File;
import java.io.IOException;

public class XMediaRecorder implements XMediaRecorderInterface {

    private static final String                    TAG                 = "ZC_JAVA_XMediaRecorder";
    /**
     * Gates the informational logs. It is read from XEffectJniUtils.OPEN_DEBUG once, when the
     * class loads.
     */
    private static boolean                         DEBUG                = XEffectJniUtils.OPEN_DEBUG;
    /**
     * ANDed into XCameraZoom.setEnable, so setting this to false keeps pinch zoom off even while
     * previewing.
     */
    private static final boolean                   ENABLE_ZOOM          = true;

    private Context                                mContext;
    /**
     * Used only on the non-plugin path, and created only when isDefaultVideoMode is true;
     * otherwise it stays null and each fallback method checks for that.
     */
    private AMediaRecorder                         mAMediaRecorder;
    /**
     * Created only when the plugin is usable at construction time; every plugin branch below
     * dereferences it without a null check.
     */
    private XEffectMediaRecorder                   mXEffectMediaRecorder;
    private XEffects                               mEffects;
    private PluginUtils                            mPluginUtils;
    private XWgSurfaceView                         mXWgSurfaceView;
    /**
     * Set only on the plugin path; stays null otherwise.
     */
    private XGLLayer                               mGLLayer            = null;
    protected CamLayer                             mCamLayer;
    private XMediaRecorderInfoListener             mListener;
    /**
     * setVideMode overwrites this in the constructor; startPreview passes it to resetVideoMode on
     * every preview start.
     */
    protected CamaraMode                           mCameraMode         = CamaraMode.DEF_VIDEO_HEIGHT;                            // default mode

    /**
     * Both helpers are created at the end of the constructor because their constructors read
     * widgets from mXWgSurfaceView.
     */
    private XCameraZoom                            mXCameraZoom;
    private XCameraFocus                           mXCameraFocus;


    /**
     * The same listener is installed as the camera layer's surface listener and as the info
     * listener of whichever recorder exists.
     */
    public static interface XMediaRecorderInfoListener<T> extends OnInfoListener<T> {

        public void onSurfaceCreated();

        public void onCameraOpenFailed(String message);
    }

    /**
     * Adds nothing to the preview frame's size-change listener; it only gives it a name here.
     */
    public static interface XSurfaceSizeChangeListener extends XWgPreviewFrameLayout.onSizeChangedListener {

    }

    /**
     * Constructor of this class.
     * 
     * @param context
     * @param effects
     * @param listener
     */
    public XMediaRecorder(Context context, XEffects effects, XMediaRecorderInfoListener listener, CamaraMode mode) {
        this(context, effects, listener, mode, true);
    }

    /**
     * Constructor of this class.
     * 
     * @param context
     * @param effects
     * @param listener
     */
    public XMediaRecorder(Context context, XEffects effects, XMediaRecorderInfoListener listener, CamaraMode mode,
            boolean isDefaultVideoMode) {
        mContext = context;
        mPluginUtils = new PluginUtils();
        // Needs mPluginUtils from the line above, because in plugin-mounted mode setVideMode calls
        // setAllowablePuQing on it.
        setVideMode(mode, isDefaultVideoMode);
        // The surface view is always created at 640x480 and told whether the plugin is usable; it
        // owns the CamLayer and GL layer fetched below.
        mXWgSurfaceView = new XWgSurfaceView(context, 640, 480, usePlugin());
        mCamLayer = mXWgSurfaceView.getCamLayer();
        mCamLayer.setSurfaceListener(listener);

        // mEffects and mListener are stored only in this branch; setParameters then pushes the
        // camera, effects and GL layer into the plugin recorder.
        if (mPluginUtils.isPluginUseable()) {
            Log.e(TAG, "[XMediaRecorder] user plugin");
            mGLLayer = mXWgSurfaceView.getGLLayer();
            mXEffectMediaRecorder = new XEffectMediaRecorder();
            if (mGLLayer != null) {
                mXEffectMediaRecorder.setGLLayer(mGLLayer);
            }
            mEffects = effects;
            mListener = listener;
            if (listener != null) {
                mXEffectMediaRecorder.setOnInfoListener(listener);
            }
            setParameters();
        } else {
            Log.e(TAG, "[XMediaRecorder] not use plugin");
            // With no plugin and isDefaultVideoMode false, no recorder is made. In that case start
            // returns -1, getStatus returns 0, and isStop and isUnknow report true.
            if (isDefaultVideoMode) {
                mAMediaRecorder = new AMediaRecorder(mCamLayer);
                mAMediaRecorder.setOnInfoListener(listener);
            }
        }
        
        mXCameraZoom = new XCameraZoom();
        mXCameraFocus = new XCameraFocus();
    }

    /**
     * A null listener is not forwarded, so the camera layer and recorders keep their previous
     * listener, even though mListener becomes null.
     */
    public void setListener(XMediaRecorderInfoListener listener) {
        this.mListener = listener;
        if (listener != null && mCamLayer != null) {
            mCamLayer.setSurfaceListener(listener);
        }
        if (listener != null && mXEffectMediaRecorder != null) {
            mXEffectMediaRecorder.setOnInfoListener(listener);
        }
        if (listener != null && mAMediaRecorder != null) {
            mAMediaRecorder.setOnInfoListener(listener);
        }
    }

    /**
     * Despite the name, on the plugin path this captures a picture at once through takePictureJNI;
     * on the fallback path it only hands the callback to AMediaRecorder. A null callback does
     * nothing on either path.
     */
    private void setPictureCallback(PictureCallback pictureCallback) {
        if (mPluginUtils.isPluginUseable()) {
            takePictureJNI(pictureCallback);
        } else if (mAMediaRecorder != null && pictureCallback != null) {
            mAMediaRecorder.setPictureCallback(pictureCallback);
        }
    }

    private void takePictureJNI(PictureCallback pictureCallback) {
        if (mXEffectMediaRecorder != null && pictureCallback != null) {
            mXEffectMediaRecorder.takePicture(pictureCallback);
        }
    }

    /**
     * Returns 0 when there is no recorder; resetVideoMode reads 0 as "size unknown" and asks the
     * camera layer instead.
     */
    public int getVideoWidth() {
        if (mPluginUtils.isPluginUseable()) {
            return mXEffectMediaRecorder.getVideoWidth();
        } else if (mAMediaRecorder != null) {
            return mAMediaRecorder.getVideoWidth();
        }
        return 0;
    }

    public int getVideoHeight() {
        if (mPluginUtils.isPluginUseable()) {
            return mXEffectMediaRecorder.getVideoHeight();
        } else if (mAMediaRecorder != null) {
            return mAMediaRecorder.getVideoHeight();
        }
        return 0;
    }

    /**
     * Does nothing without the plugin. It re-pushes the camera, effects and GL layer on every
     * call, so after changeCamera or resetVideoMode the plugin recorder follows the current
     * camera; audio callback is switched off before the recorder's own setParameters runs.
     */
    private void setParameters() {
        if (mPluginUtils.isPluginUseable()) {
            if (mCamLayer != null) {
                mXEffectMediaRecorder.setCamera(mCamLayer);
            }
            if (mEffects != null) {
                mXEffectMediaRecorder.setEffects(mEffects);
            }
            if (mGLLayer != null) {
                mXEffectMediaRecorder.setGLLayer(mGLLayer);
            }

            mXEffectMediaRecorder.setAudioCallBack(false);
            mXEffectMediaRecorder.setParameters();
        }
    }

    /**
     * The effects are kept even when there is no plugin recorder, so a later setParameters can
     * pass them on.
     */
    public void setEffects(XEffects effects) {
        mEffects = effects;
        if (mXEffectMediaRecorder != null) {
            mXEffectMediaRecorder.setEffects(effects);
        }
    }

    public XWgSurfaceView getXSurfaceView() {
        return mXWgSurfaceView;
    }


    public XGLLayer getGLLayer() {
        return mGLLayer;
    }

    public CamLayer getCamLayer() {
        return mCamLayer;
    }

    /**
     * Opens the given camera, sizes the surface through resetVideoMode, sets GL rotation and
     * facing on the plugin path, starts the preview, then syncs the zoom range. A failed open only
     * logs and returns, leaving the preview stopped.
     */
    public void startPreview(int cameraId) {
        Log.i(TAG, "[startPreview] ");
        // if camera open failed return
        boolean isopensuccess = mCamLayer.openCamera(cameraId);
        if (!isopensuccess) {
            Log.e(TAG, "open camera failed");
            return;
        }

        // Sizing errors, including a mode of null, are printed and the preview still starts with
        // whatever size the camera already has.
        try {
            resetVideoMode(mCameraMode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mPluginUtils.isPluginUseable()) {

            // The saved per-camera rotation is applied when there is one; otherwise it is derived
            // from the camera, see geGLRotation.
            mGLLayer.changeRotation(geGLRotation());

            if (mCamLayer.isFrontCamera()) {
                mGLLayer.changeFrontCamera();
            } else {
                mGLLayer.changeBrackCamera();
            }

            mXEffectMediaRecorder.startPriview();

        } else {
            mCamLayer.startPreview(false);
        }

        // Zoom requires an open camera; if none is present after opening, a RuntimeException ends
        // the call. The camera's maximum and current zoom are handed to the zoom helper so
        // gestures map onto the camera's own range.
        if (mXCameraZoom != null) {
            if (mCamLayer == null || mCamLayer.getCamera() == null) {
                Log.e(TAG, "mCamLayer:" + mCamLayer);
                throw new RuntimeException("null");
            }
            int maxZoom = mCamLayer.getCamera().getParameters().getMaxZoom();
            int zoomValue = mCamLayer.getCamera().getParameters().getZoom();
            mXCameraZoom.setZoom(maxZoom, zoomValue);
            mXCameraZoom.setEnable(true);
        }
    }


    /**
     * Returns the camera layer's rotation unchanged; start passes it to the plugin recorder as the
     * video angle.
     */
    public int getVideoRotation() {
        int orientation = mCamLayer.getCameraRotation();
        if (DEBUG) {
            Log.i(TAG, "[getVideoRotation]orientation:" + orientation);
        }
        return orientation;
    }

    /**
     * Has effect only on the plugin path, where the GL layer exists.
     */
    public void changePreviewRotation(int newOritation) {
        if (mPluginUtils.isPluginUseable()) {
            mGLLayer.changeRotation(newOritation);
        }
    }

    /**
     * Stores the GL layer's current orientation under the front or back key, so that geGLRotation
     * returns it on the next startPreview for that camera.
     */
    public void saveCameraRotation() {
        if (mPluginUtils.isPluginUseable()) {
            String key = ContextHolder.DIRECTION_BACK_CAMERA;
            if (mCamLayer.isFrontCamera()) {
                key = ContextHolder.DIRECTION_FRONT_CAMERA;
            }
            ContextHolder.setRotationDirection(key, mGLLayer.getOrientation());
        }
    }

    /**
     * A stored value wins unless it is -1. Otherwise the camera rotation is used, turned by 180
     * for the back camera: 90 gives (90+360-180)%360 = 270, 0 gives 180, 270 gives 90; adding 360
     * keeps the sum non-negative before the modulo.
     */
    private int geGLRotation() {
        String key = ContextHolder.DIRECTION_BACK_CAMERA;
        if (mCamLayer.isFrontCamera()) {
            key = ContextHolder.DIRECTION_FRONT_CAMERA;
        }
        // rotation from file
        int rotation = ContextHolder.getRotationDirection(key);
        if (DEBUG) {
            Log.i(TAG, "[geGLRotation] file rotation:" + rotation);
        }
        if (rotation != -1) {
            return rotation;
        }
        // rotation from camera surface
        rotation = mCamLayer.getCameraRotation();
        if (!mCamLayer.isFrontCamera()) {
            rotation = (rotation + 360 - 180) % 360;
        }
        if (DEBUG) {
            Log.i(TAG, "[geGLRotation]camera rotation:" + rotation);
        }
        return rotation;
    }

    /**
     * Also turns off zoom gestures; startPreview turns them on again.
     */
    public void stopPreview() {
        if (DEBUG) {
            Log.i(TAG, "[stopPreview] ");
        }
        if (mPluginUtils.isPluginUseable()) {
            mXEffectMediaRecorder.stopPriview();
        } else {
            mCamLayer.stopPreview();
        }

        if (mXCameraZoom != null) {
            mXCameraZoom.setEnable(false);
        }
    }

    public boolean isPreview() {
        boolean isPreviewing = false;
        if (mPluginUtils.isPluginUseable()) {
            isPreviewing = mXEffectMediaRecorder.isPreview();
        } else {
            isPreviewing = mCamLayer.isPriviewing();
        }
        return isPreviewing;
    }

    /**
     * Switches camera, re-pushes the new camera into the plugin recorder, and restarts the preview
     * on the new id. startPreview reopens the camera by that id and returns the id it used.
     */
    public int changeCamera() {
        if (DEBUG) {
            Log.i(TAG, "[changeCamera] ");
        }
        mCamLayer.changeCamera();

        setParameters();
        int cameraId = mCamLayer.getCameraId();
        startPreview(cameraId);
        return cameraId;
    }


    /**
     * Creates the directory path/fileId and returns -1 if it still does not exist. Example: path
     * "/x" and fileId "a" give directory /x/a, and on the fallback path the file /x/a/a.mp4.
     * Otherwise it returns the recorder's start result.
     */
    public int start(String fileId, String path) {
        Log.i(TAG, "[start] path:" + path);

        File file = new File(path, fileId);
        file.mkdirs();
        if (!file.exists()) {
            Log.e(TAG, "not exists:" + file.getPath());
            return -1;
        }

        // The plugin recorder receives path and fileId separately rather than the directory built
        // above.
        if (mPluginUtils.isPluginUseable()) {
            // Fixed plugin settings: 640x480 video, bitrate 1024 * 512 = 524288, 15 fps, the
            // camera rotation, 64 * 1024 = 65536 audio bitrate, mono audio at 44100 Hz.
            int vangle = getVideoRotation();
            int bsmall = 0;
            mXEffectMediaRecorder.prepare(fileId, path,
                    640, 480, 1024 * 512, 15, vangle, 64 * 1024, AudioFormat.CHANNEL_IN_MONO,
                    44100, bsmall);

            int res = mXEffectMediaRecorder.start();

            if (DEBUG) {
                Log.i(TAG, "[start] res = " + res);
            }
            return res;

        } else {
            // If createNewFile fails, the error is only printed; prepare still runs and a negative
            // result from it becomes -1.
            String filename = file.getAbsolutePath() + "/" + fileId + ".mp4";
            File videoFile = new File(filename);
            if (!videoFile.exists()) {
                try {
                    videoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mAMediaRecorder == null) {
                Log.i(TAG, "mAMediaRecorder is null");
                return -1;
            }

            // Any negative prepare result is reported as -1, so callers cannot tell prepare
            // failures apart.
            int res = mAMediaRecorder.prepare(filename);
            if (res < 0) {
                Log.e(TAG, "mAMediaRecorder prepare failed");
                return -1;
            }

            res = mAMediaRecorder.start();
            return res;
        }
    }

    /**
     * The plugin result is returned as is. On the fallback path, a missing recorder or a thrown
     * exception both give -1.
     */
    public int stop() {
        if (mPluginUtils.isPluginUseable()) {
            int res = mXEffectMediaRecorder.stop();
            if (DEBUG) {
                Log.i(TAG, "[stop] res = " + res);
            }
            return res;
        } else {
            try {
                if (mAMediaRecorder == null) {
                    return -1;
                } else {
                    return mAMediaRecorder.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }


    /**
     * Reports false when neither recorder exists.
     */
    public boolean isSupportPauseAndResume() {
        boolean isSupport = false;
        if (mPluginUtils.isPluginUseable()) {
            isSupport = mXEffectMediaRecorder.isSupportPauseAndResume();
        } else if (mAMediaRecorder != null) {
            isSupport = mAMediaRecorder.isSupportPauseAndResume();
        }
        return isSupport;
    }

    /**
     * Returns -1 when there is no fallback recorder or when its pause throws.
     */
    public int pause() {
        if (mPluginUtils.isPluginUseable()) {
            int res = mXEffectMediaRecorder.pause();
            if (DEBUG) {
                Log.i(TAG, "[pause] res = " + res);
            }
            return res;
        } else {
            try {
                if (mAMediaRecorder != null) {
                    return mAMediaRecorder.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Same result rules as pause: -1 when there is no fallback recorder or it throws.
     */
    public int resume() {
        if (mPluginUtils.isPluginUseable()) {
            int res = mXEffectMediaRecorder.resume();
            if (DEBUG) {
                Log.i(TAG, "[resume] res = " + res);
            }
            return res;
        } else {
            try {
                if (mAMediaRecorder != null) {
                    return mAMediaRecorder.resume();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return -1;
    }

    /**
     * Teardown order: surface view, then the raw camera preview (errors printed), then stop,
     * stopPreview and release of the plugin recorder, whose release code is returned. After that
     * it stops and releases the fallback recorder, then releases the camera and GL layers. Without
     * a plugin recorder it returns 0.
     */
    public int release() {
        int result = 0;

        if (mXWgSurfaceView != null) {
            mXWgSurfaceView.release();
        }

        try {
            if (mCamLayer.mCamera != null) {
                mCamLayer.mCamera.stopPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mXEffectMediaRecorder != null) {
            mXEffectMediaRecorder.stop();
            mXEffectMediaRecorder.stopPriview();
            int res = mXEffectMediaRecorder.release();
            if (DEBUG) {
                Log.i(TAG, "[release] res = " + res);
            }
            result = res;
        }

        if (mAMediaRecorder != null) {
            mAMediaRecorder.stop();
            mAMediaRecorder.release();
        }


        try {
            if (mCamLayer != null) {
                mCamLayer.release();
            }

            if (mGLLayer != null) {
                mGLLayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 0 is returned when there is no recorder, the same value isUnknow treats as unknown.
     */
    public int getStatus() {
        if (mPluginUtils.isPluginUseable()) {
            return mXEffectMediaRecorder.getStatus();
        } else if (mAMediaRecorder != null) {
            return mAMediaRecorder.getStatus();
        } else {
            return 0;
        }
    }

    // status 3 = recording, 5 = paused
    public boolean isRecording() {
        // Recording counts both status 3 and status 5, so a paused recording still reports true
        // here.
        if (mPluginUtils.isPluginUseable()) {
            if (mXEffectMediaRecorder.getStatus() == 3
                    || mXEffectMediaRecorder.getStatus() == 5) {
                return true;
            } else {
                return false;
            }
        } else {
            if (mAMediaRecorder == null) {
                return false;
            } else {
                if (mAMediaRecorder.getStatus() == 3
                        || mAMediaRecorder.getStatus() == 5) {
                    return true;
                } else {
                    return false;
                }

            }
        }
    }

    public boolean isPause() {
        if (mPluginUtils.isPluginUseable()) {
            if (mXEffectMediaRecorder.getStatus() == 5) {
                return true;
            } else {
                return false;
            }
        } else {
            if (mAMediaRecorder == null) {
                return false;
            } else {
                if (mAMediaRecorder.getStatus() == 5) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * True for status 4, and also on the fallback path when no recorder exists.
     */
    public boolean isStop() {
        if (mPluginUtils.isPluginUseable()) {
            if (mXEffectMediaRecorder.getStatus() == 4) {
                return true;
            } else {
                return false;
            }
        } else {
            if (mAMediaRecorder == null) {
                return true;
            } else {
                if (mAMediaRecorder.getStatus() == 4) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }


    /**
     * True for status 0, and also on the fallback path when no recorder exists.
     */
    public boolean isUnknow() {
        if (mPluginUtils.isPluginUseable()) {
            if (mXEffectMediaRecorder.getStatus() == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (mAMediaRecorder == null) {
                return true;
            } else {
                if (mAMediaRecorder.getStatus() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * When PluginUtils.isPluginMounted() is true, the requested mode is kept, and
     * setAllowablePuQing is true only for DEF_PHOTO_COMMON or DEF_VIDEO_COMMON. Otherwise the
     * request is ignored and isDefaultVideoMode picks DEF_VIDEO_HEIGHT or DEF_PHOTO_HEIGHT.
     */
    private void setVideMode(CamaraMode mode, boolean isDefaultVideoMode) {
        if (PluginUtils.isPluginMounted()) {
            mCameraMode = mode;
            mPluginUtils.setAllowablePuQing(mode == CamaraMode.DEF_PHOTO_COMMON
                    || mode == CamaraMode.DEF_VIDEO_COMMON);
        } else {
            if (isDefaultVideoMode) {
                mCameraMode = CamaraMode.DEF_VIDEO_HEIGHT;
            } else {
                mCameraMode = CamaraMode.DEF_PHOTO_HEIGHT;
            }
        }
    }

    public CamaraMode getVideoMode() {
        return mCameraMode;
    }

    public boolean usePlugin() {
        return mPluginUtils.isPluginUseable();
    }

    /**
     * A null mode throws before any change. On the plugin path the GL layer is set to 640x480, the
     * recorder picks a video size, and the camera preview is set to that size at 15 fps, then
     * setParameters re-syncs. The fallback path only passes the mode to AMediaRecorder.
     */
    private void resetVideoMode(CamaraMode mode) throws Exception {
        if (mode == null) {
            throw new IllegalArgumentException("camra mode is null");
        }
        if (mPluginUtils.isPluginUseable()) {
            mGLLayer.resetVideoSize(640, 480);
            Size size = mXEffectMediaRecorder.setVideoSize();
            Parameters params = mCamLayer.getParameter();
            if (params != null) {
                params.setPreviewSize(size.width, size.height);
                params.setPreviewFrameRate(15);
                mCamLayer.setParameter(params);
            }
            setParameters();
        } else {
            if (mAMediaRecorder != null) {
                mAMediaRecorder.setVideoMode(mode);
            }
        }

        int videoHeight = getVideoHeight();
        int videoWidth = getVideoWidth();
        // If either recorder dimension is 0, the camera layer chooses preview and picture sizes
        // for the mode and those become the video size.
        if (videoHeight == 0 || videoWidth == 0) {
            Size previewSizeAndPicture = mCamLayer.setPreviewSizeAndPicture(mode);
            if (previewSizeAndPicture != null) {
                videoHeight = previewSizeAndPicture.height;
                videoWidth = previewSizeAndPicture.width;
            }
        }
        
        Log.i(TAG, "[resetVideoMode] width:" + videoWidth + ",height:" + videoHeight);
        
        // Requires mContext to be an Activity; any other Context throws here, and startPreview
        // prints that and goes on. In portrait the pair is swapped: 640x480 becomes width 480,
        // height 640.
        if (((Activity) mContext).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int tmp = videoHeight;
            videoHeight = videoWidth;
            videoWidth = tmp;
            
        }

        // The surface is resized only when both dimensions are known.
        if (videoHeight != 0 && videoWidth != 0) {
            mXWgSurfaceView.setSurfaceViewSize(videoWidth, videoHeight);
        }
    }

    /**
     * Reports false when there is no camera layer.
     */
    public boolean isSupportFlashMode(FlashMode mode) {
        boolean supportFlash = false;
        if (mCamLayer != null) {
            supportFlash = mCamLayer.isSupportFlash(mode);
        }
        return supportFlash;
    }

    public void setFlashMode(FlashMode mode) {
        if (mCamLayer != null) {
            mCamLayer.setCameraFlash(mode);
        }
    }

    /**
     * Goes through setPictureCallback, so on the plugin path the capture starts immediately.
     */
    public void takePicture(PictureCallback pCallback) {
        if (DEBUG) {
            Log.i(TAG, "[takePicture] ");
        }
        setPictureCallback(pCallback);
    }

    public XCameraZoom  getXCameraZoom() {
        return mXCameraZoom;
    }

    /**
     * Inner class that needs mXWgSurfaceView to be set already. It registers ZoomScaleListener,
     * which sends gesture zoom values to the camera layer.
     */
    public class XCameraZoom {
        private XWgScaleZoomView                       mXWgScaleZoomView;
        public XCameraZoom() {
            mXWgScaleZoomView = mXWgSurfaceView.getXWgScaleZoomView();
            mXWgScaleZoomView.setOnZoomScaleGestureListener(new ZoomScaleListener());
        }
        
        public void setEnable(boolean enable) {
            if (DEBUG) {
                Log.i(TAG, "[setEnable] enable:" + enable);
            }
            // Gestures are enabled only when both enable and ENABLE_ZOOM are true.
            mXWgScaleZoomView.setEnableScaleGesture(enable&&ENABLE_ZOOM);
        }
        
        /**
         * Hands the camera's zoom range and current value to the surface view.
         */
        public void setZoom(int maxZoom, int zoomValue) {
            if (DEBUG) {
                Log.i(TAG, "[setZoom] maxZoom:" + maxZoom + ",zoomValue:" + zoomValue);
            }
            mXWgSurfaceView.changeZoom(maxZoom, zoomValue);   
        }
        
        /**
         * ACTION_DOWN clears the previous scale state, so each gesture starts fresh. Every event
         * is fed to the scale detector, and the result tells whether a scale zoom is in progress,
         * which the caller can use to route non-zoom touches to focus.
         */
        public boolean onTouchZoomEvent(MotionEvent event) {
            if (mXWgScaleZoomView != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mXWgScaleZoomView.cleanScaleZoom();
                }
                mXWgScaleZoomView.getZoomScaleGestureDetector().onTouchEvent(event);
                return mXWgScaleZoomView.isScaleZoom();
            }
            return false;
        }
        
        /**
         * Forwards to the outer focus helper and returns false while it is not yet created.
         */
        public boolean onTouchFocusEvent(MotionEvent event) {
            if (mXCameraFocus != null) {
                return mXCameraFocus.onTouchEvent(event);
            }
            return false;
        }
        
        public  XWgScaleZoomView getXWgScaleZoomView() {
            return mXWgScaleZoomView;
        }
        
        private class ZoomScaleListener  implements XWgScaleZoomView.OnZoomScaleGestureListener {
            @Override
            public void onScaleBegin() {
            }

            /**
             * Intermediate and final values both go to the camera, so zoom follows the pinch live.
             */
            @Override
            public void onScael(int zoom) {
                if (mCamLayer != null) {
                    mCamLayer.setZoom(zoom);
                }
            }

            @Override
            public void onScaleEnd(int zoom) {
                if (mCamLayer != null) {
                    mCamLayer.setZoom(zoom);
                }            
            }
            
        }
    }
    
    /**
     * Tap-to-focus. isAutoFocusComplete lets only one focus request be pending at a time, and the
     * focus view's listener, which may be null, is told of start, success and failure.
     */
    public class XCameraFocus {
        private boolean                    isAutoFocusComplete = true;
        private XWgFocusView.FocusListener mFocusListener;
        private MyAutoFocusCallback        mMyAutoFocusCallback;
        public XCameraFocus() {
            if (mXWgSurfaceView != null && mXWgSurfaceView.getXWgFocusView() != null) {
                mFocusListener = mXWgSurfaceView.getXWgFocusView().getListener();
            }
            mMyAutoFocusCallback = new MyAutoFocusCallback();
        }
        public boolean isSupportAutoFocus() {
            boolean support = false;
            if(mCamLayer != null) {
                support = mCamLayer.isSupprotAutoFocus();
            }
            
            Log.i(TAG, "[isSupportAutoFocus] support:" + support);
            return support;
        }
        
        /**
         * Only ACTION_UP on a camera that supports autofocus starts focusing and consumes the
         * event; every other action returns false.
         */
        public boolean onTouchEvent(MotionEvent event) {
            Log.i(TAG, "[onTouchEvent] event.getAction():" + event.getAction());
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if(isSupportAutoFocus()) {
                        autoFocus(event);
                        return true;
                    }
                    break;
            }
            return false;
        }
        /**
         * A tap while a request is pending is dropped: two quick taps give one focus run, and the
         * flag is reset only in onAutoFocus. When a plugin recorder exists, it and the camera both
         * receive the same callback.
         */
        public void autoFocus(MotionEvent event) {
            if (isAutoFocusComplete == false) {
                return;
            }
            if (mCamLayer != null && mCamLayer.getCamera() != null) {
                if (mFocusListener != null) {
                    mFocusListener.onFocusStart(event);
                }
                isAutoFocusComplete = false;
                if (mXEffectMediaRecorder != null) {
                    mXEffectMediaRecorder.autoFocus(mMyAutoFocusCallback);
                } 
                mCamLayer.getCamera().autoFocus(mMyAutoFocusCallback);
            }
        }
        
        /**
         * Clears the pending flag first, so a new tap can focus, then reports success or failure
         * to the focus listener.
         */
        private class MyAutoFocusCallback implements AutoFocusCallback {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                Log.i(TAG, "[onAutoFocus] success:" + success);
                isAutoFocusComplete = true;
                if (mFocusListener != null) {
                    if (success) {
                        mFocusListener.onFocusSuccess();
                    } else {
                        mFocusListener.onFocusFailed();
                    }
                }
            }
        }
    }
}
