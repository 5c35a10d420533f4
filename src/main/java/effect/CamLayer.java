/*
 * A camera preview view: it opens an Android camera through CameraHolder, configures it and shows
 * the preview on its own surface. An orientation listener keeps the device angle, rounded to a
 * multiple of 90, which getCameraRotation turns into the picture rotation used by
 * setCameraParameters and takePicture. mCamera, mCameraID, mIsPriviewing and cameraIsOpened are
 * shared state; open, close, start and stop change them under the instance lock. startPreview
 * opens the camera when needed. surfaceDestroyed closes it, and release also stops the orientation
 * updates. When auto focus is supported, one focus pass runs 500 ms after each preview start,
 * through mHandler.
 */
package effect;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanranex.local.media.XMediaRecorder.XMediaRecorderInfoListener;
import com.lanranex.utils.CameraHolder;

import effect.EffectType.CamaraMode;
import effect.EffectType.FlashMode;

import java.io.IOException;
import java.util.List;

public class CamLayer extends SurfaceView implements SurfaceHolder.Callback, CamLayerInterface
{
	private static final String tag = "ZC_JAVA_CamLager";
	/**
	 * Message code and delay in milliseconds for the single auto-focus pass that startPreview
	 * schedules.
	 */
	private static final int EVENT_AUTO_FOCUS = 100;
	private static final int DELAY_AUTO_FOCUS = 500;
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG; 
	/**
	 * Set by openCamera and cleared by closeCamera; most other methods test it for null and then
	 * do nothing or return a default.
	 */
	public Camera mCamera;
	/**
	 * True only between a successful startPreview and the next stopPreview or closeCamera.
	 */
	boolean mIsPriviewing = false;
	private Context mContext;
	private MyOrientationEventListener mOrientationListener;
	/**
	 * Device orientation in degrees; after construction it holds 0, 90, 180 or 270.
	 */
	private int mOrientation = -1;
	/**
	 * Index of the chosen camera; -1 until openCamera or another method picks one.
	 */
	private int mCameraID = -1;
	/**
	 * Written by setCameraParameters; true when the camera lists FOCUS_MODE_AUTO.
	 */
	private boolean needAutoFocus;
	private List<Size> supportedPreviewSizes;
	private PreviewCallback mPreviewcallback = null;
	private XMediaRecorderInfoListener mSurfaceListener;
	/**
	 * Guards openCamera, so a second open without a close does nothing.
	 */
	private boolean cameraIsOpened;
	
	public interface OnTakePictureListener{
		public void OnTakenPicture(Camera camera,byte[]jpegData);
		
	}
	
	public CamLayer(Context context) 
	{
		super(context);
		mContext = context;
		mOrientation = 0;
		// The listener starts at once, so orientation is tracked even before a camera is open;
		// release disables it.
		mOrientationListener = new MyOrientationEventListener(mContext);
		mOrientationListener.enable();
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Camera preview needed the push-buffer surface type on older Android versions.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(tag, "surfaceCreated");
		// The registered listener is told the surface exists; setCameraParameters later binds the
		// preview to this same holder.
		if(mSurfaceListener != null){
			mSurfaceListener.onSurfaceCreated();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
				
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The preview display is gone, so the camera is released; the flag is reset even when no
		// camera was open.
		closeCamera();
		mIsPriviewing = false;
	}
	
	/**
	 * 拍照
	 * @param cb
	 */
	public synchronized void takePicture(PictureCallback cb){
		
		try {

			Camera.Parameters params = mCamera.getParameters();
			// The rotation is recomputed from the current device angle before each shot. Any
			// failure, including a null camera, is only printed, and cb is then never called.
			params.setRotation(getCameraRotation());
			mCamera.setParameters(params);
			mCamera.takePicture(null, null, null, cb);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
	}
	
	/**
	 * 返回cameraid
	 * @param facting Camera.CameraInfo.CAMERA_FACING_FRONT,Camera.CameraInfo.CAMERA_FACING_BACK
	 * @return -1 表示没有该摄像头，否则返回cameraID
	 */
	public int GetCameraIdWithFacting(int facting)
	{
		int nret = -1;//表示没有该摄像头
		int numberOfCameras = Camera.getNumberOfCameras();
		CameraInfo cameraInfo = new CameraInfo();
		// Returns the first index whose facing matches, for example the first back camera when
		// several exist.
		for(int i=0;i<numberOfCameras;i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if(cameraInfo.facing == facting)
			{
				nret = i;
				break;
			}
		}
		
		return nret;
	}
	
	public List<Size> getSupportedPreviewSizes(){
		return supportedPreviewSizes;
	}
	
	public void setCameraParameters()
	{
		Log.i(tag, "setCameraParameters" + " model:" + Build.MODEL);
		if(null == mCamera)
			return;
		
		Parameters param = mCamera.getParameters();
		// The starting preview size is 640x480; setPreviewSizeAndPicture may replace it later.
		param.setPreviewSize(640, 480);
		
		// Cached for getSupportedPreviewSizes, which returns null until a camera has been opened.
		supportedPreviewSizes = param.getSupportedPreviewSizes();
		if(DEBUG){
			String item = "Model:" + Build.MODEL + " supportedPreviewSizes:";
			for(int i=0;i<supportedPreviewSizes.size();i++){
				item += ("["+supportedPreviewSizes.get(i).width + "x" + supportedPreviewSizes.get(i).height + "] ");
			}
			
			Log.i(tag, item);
			
			List<Size> supportedPictureSizes = param.getSupportedPictureSizes();
			item = item + (" " + "getSupportedPictureSizes:");
			for(int i=0;i<supportedPictureSizes.size();i++){
				item += ("["+supportedPictureSizes.get(i).width + "x" + supportedPictureSizes.get(i).height + "] ");
			}
			
			Log.i(tag, item);
			
			List<Integer> frameRates = param.getSupportedPreviewFrameRates();
			
			item = item + (" " + "getSupportedPreviewFrameRates:");
			for(int i=0;i<frameRates.size();i++){
				item += ("["+frameRates.get(i) +"] ");
			}
			
			Log.i(tag, item);
		}
		
		needAutoFocus = false;
		// Auto focus is chosen only if the camera lists it; otherwise the camera's default focus
		// mode stays.
		List<String> focusModes = param.getSupportedFocusModes();
		if(focusModes != null){
			
			for(String fm:focusModes)
			{
				if(DEBUG){
					Log.i(tag, "getSupportedFocusModes = " + fm + ", api = " + Build.VERSION.SDK_INT);
				}
				if(fm.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)){
					param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);	
					needAutoFocus = true;
				}
			}
		}
		
		// Preview frames reach the preview callback as NV21 at 15 fps.
		param.setPreviewFrameRate(15);
		param.setPreviewFormat(ImageFormat.NV21);
		param.setJpegQuality(100);
		param.setPictureFormat(ImageFormat.JPEG);
		
		// Photos use the largest size that CameraHolder reports.
		Size pictureSize = CameraHolder.getCameraPictureMaxSize(mCamera);
		Log.i(tag, "[]setPictureSize:"+pictureSize.width+"x"+pictureSize.height);
		param.setPictureSize(pictureSize.width, pictureSize.height);
		
		param.setRotation(getCameraRotation());
		// The cast requires the view to be created with an Activity as its Context.
		CameraHolder.setCameraDisplayOrientation((Activity)mContext, mCameraID, mCamera);
		
		// The parameters are applied before the display is bound. A failed bind is only logged, so
		// the preview may stay blank.
		mCamera.setParameters(param);
		
		try {
			mCamera.setPreviewDisplay(getHolder());
		} catch (IOException exception) {
			Log.e("Camera", "mCamera.setPreviewDisplay(holder);");
		}
	}
	
	public Size setPreviewSizeAndPicture(CamaraMode mode){
		Log.i(tag, "[setPreviewSizeAndPicture] mode:" + mode.name());
		if(null == mCamera)
			return null;
		Size pictureSize = null;
		// The two HEIGHT modes take the largest picture size; the others take the size closest to
		// 640x480.
		if(mode == CamaraMode.DEF_VIDEO_HEIGHT || mode == CamaraMode.DEF_PHOTO_HEIGHT){
			pictureSize = CameraHolder.getCameraPictureMaxSize(mCamera);
		}else{
			pictureSize = CameraHolder.getCameraPictureMatchSize(getCamera(), 640, 480);
		}
	
		Parameters param = getCamera().getParameters();
		// The preview size is matched to the picture's aspect ratio, for example 1920x1080 gives
		// 1.777. If no match is found, the earlier preview size stays.
		Size previewSize = CameraHolder.getOptimalPreviewSize(this, param.getSupportedPreviewSizes(), (double)pictureSize.width/pictureSize.height);
		param.setPictureSize(pictureSize.width, pictureSize.height);
		if (previewSize != null){
			param.setPreviewSize(previewSize.width, previewSize.height);
			Log.i(tag, "preview-size:["+previewSize.width+"x"+previewSize.height + "]");
		}
		
		getCamera().setParameters(param);
		Log.i(tag, "pic-size:["+pictureSize.width+"x"+pictureSize.height + "]");
		
		return pictureSize;
	}
	
	public boolean isNeedAutoFocus(){
		return needAutoFocus;
	}
	
	public void setZoom(int zoomValue){
		
		if(null == mCamera)
			return;
	
		Camera.Parameters param = mCamera.getParameters();
		
		// A request above the maximum is clamped; with a maximum of 30, a request of 50 sets 30.
		if(param.getMaxZoom() < zoomValue)
			zoomValue = param.getMaxZoom();
		
		param.setZoom(zoomValue);	
		mCamera.setParameters(param);
	}
	
	public int getMaxZoom(){
		
		if(null == mCamera)
			return 0;
	
		Camera.Parameters param = mCamera.getParameters();
		return param.getMaxZoom();
	}
	
	public int getZoom(){
		
		if(null == mCamera)
			return 0;
	
		Camera.Parameters param = mCamera.getParameters();
		return param.getZoom();
	}
	
	public boolean isSupprotAutoFocus(){
		
		if(null == mCamera)
			return false;
		
		// True only when auto focus is both supported and the current focus mode.
		if(mCamera.getParameters().getSupportedFocusModes()!= null
				&& mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO) &&
				Camera.Parameters.FOCUS_MODE_AUTO.equals(mCamera.getParameters().getFocusMode())){
			return true;
		}
		
		return false;
		
	}

	public  boolean openCamera(int cameraId)
	{
		try {
			synchronized (this) {
				// After a successful open, later calls return true without reopening, until
				// closeCamera resets the flag.
				if (!cameraIsOpened) {
					Log.i(tag, "openCamera");
					// Any valid id replaces the stored one; a negative id keeps the previous
					// choice, or the back camera when none was stored.
					if(cameraId >= 0){
						mCameraID = cameraId;
					}
					if(mCameraID < 0){
						mCameraID = GetCameraIdWithFacting(CameraInfo.CAMERA_FACING_BACK);
					}
					if(mCameraID < 0)
						return false;
			 		// Parameters are applied right after opening, and only then is the camera
			 		// marked open.
			 		mCamera = CameraHolder.instance().open(mCameraID);
			 		setCameraParameters();
					cameraIsOpened = true;
				}
			}
			return true;
		} catch (Exception e) {
			// Open failures reach the listener with the exception message, and the method returns
			// false.
			if(mSurfaceListener != null){
				mSurfaceListener.onCameraOpenFailed(e.getMessage());
			}
			e.printStackTrace();
			return false;
		}
	}
	
	public  void closeCamera(){
		synchronized (this) {
			
			Log.i(tag, "closeCamera");
			try {
				if(mCamera != null){
					// The callback is cleared first, so no frame is delivered while the camera is
					// being released.
					mCamera.setPreviewCallback(null);
					if(mIsPriviewing){
						mCamera.stopPreview();
					}
					mIsPriviewing = false;
					// The camera is released through CameraHolder; resetting cameraIsOpened lets
					// openCamera open it again.
					CameraHolder.instance().release();
					mCamera = null;
					cameraIsOpened = false;
				}
				
			} catch (Exception e) {
				Log.e("Camera", e.getMessage());
			}
		}
	}
	
	@Override
	public void setPreviewCallback(PreviewCallback cb){
		// The callback is stored, so startPreview(true) can attach it again after the camera is
		// reopened.
		mPreviewcallback = cb;
		if(null != mCamera){
			mCamera.setPreviewCallback(mPreviewcallback);
		}
	}

	@Override
	public void setOneShotPreviewCallback(PreviewCallback cb) {
		if(mCamera != null){
			mCamera.setOneShotPreviewCallback(cb);
		}else{
			Log.e(tag, "[setOneShotPreviewCallback]mCamera is null");
		}
	}

	@Override
	public void startPreview(boolean usePlugin)
	{
		Log.i(tag, "startCamera" + " outside.");
		
		synchronized (this) {
			
			// A second start while previewing does nothing.
			if(mIsPriviewing)
				return;
			
			// Opens with the stored id; -1 falls back to the back camera, as openCamera decides.
			openCamera(mCameraID);
			
			if(mCamera == null)
				return;
			
			Log.i(tag, "startCamera");
			// With usePlugin the stored callback is attached and startPreview errors reach the
			// caller. Without it, errors are caught and the method returns without marking the
			// preview as started.
			if(usePlugin)
			{
				Log.i(tag, "setPreviewCallback "+mPreviewcallback);
				if(mPreviewcallback != null){
					Log.i(tag, "setPreviewCallback ");
					mCamera.setPreviewCallback(mPreviewcallback);
				}
				
				mCamera.startPreview();
			}else
			{
				try {
					 mCamera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}	
			// Marked as previewing only once the preview has started, so a failed start can be
			// tried again.
			mIsPriviewing = true;
			
			if(needAutoFocus){
				// Focus runs on mHandler after the delay, not inside the lock.
				mHandler.sendEmptyMessageDelayed(EVENT_AUTO_FOCUS, DELAY_AUTO_FOCUS);
			}
		}
	}

	public Camera getCamera(){
		return mCamera;
	}
	
	public int getCameraRotation(){
		int rotation = 0;
		// The front camera is mirrored, so its angle is subtracted. Back camera with orientation
		// 90 at device angle 90 gives (90+90)%360 = 180; front camera with 270 gives
		// (270-90+360)%360 = 180.
		if(mOrientation != -1){
			Camera.CameraInfo info =new Camera.CameraInfo();
			// Without a chosen camera, camera 0 is assumed and stored.
			if(mCameraID < 0){
				mCameraID = 0;
			}
			Camera.getCameraInfo(mCameraID, info);
		    if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){	       
		    	rotation = (info.orientation - mOrientation + 360) % 360;
		    }else{
		    	rotation = (info.orientation + mOrientation) % 360;	
		    }
		}
		Log.i(tag, "getCameraRotation mOrientation:"+mOrientation +",rotation:"+rotation);
		return rotation;
	}
	
	public void stopPreview() 
	{	
		synchronized (this) {
			Log.i(tag, "stopPreview mIsPriviewing:"+mIsPriviewing);
			if(!mIsPriviewing)
				return;
			if(mCamera != null){
				// A focus pass still waiting from startPreview would run on a stopped camera.
				mHandler.removeMessages(EVENT_AUTO_FOCUS);
				mCamera.stopPreview();
				mIsPriviewing = false;
			}
		}
		
	}
	
	@Override
	public Parameters getParameter() {
		// Unlike the getters above, this throws when no camera is open.
		if(null != mCamera)
			return mCamera.getParameters();
		else
			throw new RuntimeException("camera must be open");
	}
	
	@Override
	public void setParameter(Parameters param) {
		if(null != mCamera)
			mCamera.setParameters(param);
		else
			throw new RuntimeException("camera must be open");
		
	}
	
	@Override
	public SurfaceView getSurfaceView() {
		return this;
	}
	
	
	public void setSurfaceListener(XMediaRecorderInfoListener listener){
		this.mSurfaceListener = listener; 
	}
	
	public Boolean isFrontCamera() {
		Log.i(tag, "isFrontCamera mCameraID:" + mCameraID);
		// Without a chosen camera, camera 0 is assumed and stored.
		if(mCameraID < 0){
			mCameraID = 0;
		}
		// The camera's own facing decides, as read from CameraInfo.
		return getCameraFacting() == CameraInfo.CAMERA_FACING_FRONT;
	}
	public Boolean hasFrontCamera() {
		if(GetCameraIdWithFacting(CameraInfo.CAMERA_FACING_FRONT)< 0){
			return false;
		}
		return true;
	}

	/**
	 * Switches between back and front cameras. It acts only when a camera is open and a front
	 * camera exists. closeCamera stops the preview, so the caller must call startPreview again
	 * after a switch.
	 */
	public boolean changeCamera(){
		boolean result = false;
		if(mCamera != null){
			if(!hasFrontCamera()){
				Log.i(tag, "do't have front camera.");
				return result;
			}
			if(mCameraID >= 0){
				// The facing is read from CameraHolder's info array, indexed by the current camera
				// id.
				CameraInfo cameraInfo = CameraHolder.instance().getcamCameraInfo()[mCameraID];
				int facting;
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
					facting = CameraInfo.CAMERA_FACING_FRONT; // 后置
				} else { // 前置
					facting = CameraInfo.CAMERA_FACING_BACK;
				}
				
				int tId = GetCameraIdWithFacting(facting);
				if(tId < 0){
					return result;
				}
				closeCamera();
				mCameraID = tId;
				Log.i(tag, "mCameraID="+mCameraID);
				result = openCamera(mCameraID);
			}
			
		}
		
		return result;
	}
		
	/**
	 * Maps the four FlashMode values to camera constants; null or any other value throws
	 * IllegalArgumentException.
	 */
	private  String convertFlashMode(FlashMode flashMode){
		if(FlashMode.FLASH_MODE_AUTO.equals(flashMode)){
			return Camera.Parameters.FLASH_MODE_AUTO;
		}else if(FlashMode.FLASH_MODE_OFF.equals(flashMode)){
			return Camera.Parameters.FLASH_MODE_OFF;
		}else if(FlashMode.FLASH_MODE_ON.equals(flashMode)){
			return Camera.Parameters.FLASH_MODE_ON;
		}else if(FlashMode.FLASH_MODE_TORCH.equals(flashMode)){
			return Camera.Parameters.FLASH_MODE_TORCH;
		}
		throw new IllegalArgumentException("EffectType.FlashMode illegal argument");
	}
		
	public boolean isSupportFlash(FlashMode flashMode){
		if(mCamera == null)
			return false;
		Camera.Parameters parameter = mCamera.getParameters();
		// The supported list may be null, for example on a camera without flash, which gives
		// false.
		List<String> flashModes = parameter.getSupportedFlashModes();
		String flash = convertFlashMode(flashMode);
		if(flash != null && flashModes !=null && flashModes.contains(flash)){
			return true;
		}
		return false;
	}
	
	public void setCameraFlash(FlashMode flashMode){
		if(mCamera == null)
			return;
		Camera.Parameters parameter = mCamera.getParameters();
		String flash = convertFlashMode(flashMode);
		if(flash != null){
			parameter.setFlashMode(flash);
			mCamera.setParameters(parameter);
		}
	}
	
	/**
	 * 返回当前camera的朝向，-1表示异常，
	 * @return CameraInfo.CAMERA_FACING_FRONT（前置）或 CameraInfo.CAMERA_FACING_BACK（后置）
	 */
	public int getCameraFacting()
	{
		// Returns -1 when no camera has been chosen; otherwise it reads the facing from
		// CameraInfo.
		if(mCameraID < 0)
			return -1;
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(mCameraID, cameraInfo);
		return cameraInfo.facing;
	}
	
	@Override
	public int getCameraId() {	
		return mCameraID;
	}
	@Override
	public boolean isPriviewing() {
		Log.i(tag, "mIsPriviewing:" + mIsPriviewing);
		return mIsPriviewing;
	}

	@Override
	public void release() {
		// Closes the camera and stops orientation updates.
		if(null != mCamera) closeCamera();
		if(null != mOrientationListener) mOrientationListener.disable();
	}
	
	/**
	 * The handler uses the looper of the thread that builds the view, so autoFocus runs there.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_AUTO_FOCUS:
				autoFocus();
				break;
			default:
				break;
			}
		};
	};
	private void autoFocus(){
		if(null == mCamera)
			return;
	    // The focus result is ignored; focusing is only started once per preview start.
	    mCamera.autoFocus(new Camera.AutoFocusCallback(){
	    	@Override
	    	public void onAutoFocus(boolean success, Camera camera) {
		    }
	    });
	}
	
	private class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}
		public void onOrientationChanged(int orientation) {
			// Unknown readings keep the last known angle.
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			mOrientation = roundOrientation(orientation);
			Log.i(tag, "[onOrientationChanged] orientation:"+orientation +",mOrientation:"+mOrientation);
		}
	}
	
	private static int roundOrientation(int orientation) {
		// Rounds to the nearest multiple of 90: 44 gives 0, 46 gives 90, and 350 gives 360, which
		// wraps to 0.
		return ((orientation + 45) / 90 * 90) % 360;
	}

}
