/*
 * Wraps one active recorder object and forwards camera, preview, recording, overlay and touch
 * calls to it. The recorder is an XMediaPicture for the two photo modes and an XMediaRecorder for
 * every other mode. Each forwarding method guards against a missing delegate with a fixed fallback
 * value. setCameraMode swaps the delegate and hands it the current effects and listener. Still
 * capture runs through the inner XTakePicture: its camera callback passes the bytes to a
 * background thread. That thread builds a rotated bitmap in some modes, writes the file to the
 * path set before the capture, and reports to the XVideoTakePicture given to takePicture.
 */
package com.lanranex.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lanranex.local.media.XMediaPicture;
import com.lanranex.local.media.XMediaRecorder;
import com.lanranex.utils.CameraHolder;
import com.lanranex.utils.XUtils;
import com.lanranex.wedget.XWgSurfaceView;

import effect.EffectType;
import effect.XEffectJniUtils;
import effect.XEffects;
import effect.XMediaRecorderInterface;

import java.io.File;
import java.io.FileOutputStream;

public class XVideoRecorder implements XMediaRecorderInterface {
	private static final String TAG="ZC_JAVA_XVideoRecorder";
	/**
	 * Read once at class load from XEffectJniUtils.OPEN_DEBUG and used to gate the verbose logs;
	 * the mode-switch and error logs are always written.
	 */
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	
	private Context mContext;
	/**
	 * Replaced on every takePicture call, and the save thread reads it only when it runs, so a
	 * later takePicture made before a save finishes sends that save's callbacks to the newer
	 * receiver.
	 */
	private XVideoTakePicture mTakePicture;
	private XEffects mXEffects;
	private XVideoRecorderInfoListener mListener;
	private XMediaRecorder mXMediaRecorder;
	/**
	 * One instance for this recorder's whole lifetime, so every capture shares its save path and
	 * its busy flag.
	 */
	private XTakePicture mXTakePicture;
	
	public XVideoRecorder(Context context,XEffects effects,XVideoRecorderInfoListener listener,EffectType.CamaraMode cameraMode) {
		mContext = context;
		mXEffects = effects;
		mListener = listener;
		mXTakePicture = new XTakePicture();
		// A null root is passed because no view is attached yet, and with no delegate yet the
		// release branch is skipped.
		setCameraMode(cameraMode,null);
	}
	
	public void setCameraMode(EffectType.CamaraMode cameraMode,ViewGroup surfaceViewRoot){
		if (DEBUG) Log.i(TAG, "[setCameraMode]");
		if (mXMediaRecorder != null){
			// The old surface view is removed only when a parent is given; with null it stays
			// attached wherever it is.
			if (surfaceViewRoot != null){
				surfaceViewRoot.removeView(mXMediaRecorder.getXSurfaceView());
			}
			mXMediaRecorder.release();
		}
		
		// Only the two photo modes get XMediaPicture; for example, DEF_VIDEO_HEIGHT falls to the
		// else branch and gets an XMediaRecorder.
		if (EffectType.CamaraMode.DEF_PHOTO_COMMON == cameraMode
		|| EffectType.CamaraMode.DEF_PHOTO_HEIGHT == cameraMode){
			Log.i(TAG, "[setCameraMode] create XMediaPicture cameraMode:"+cameraMode.name());
			// The current mXEffects and mListener are passed in, so values set earlier through
			// setEffects or setListener carry over when the mode changes.
			mXMediaRecorder = new XMediaPicture(mContext, mXEffects, mListener, cameraMode);
		}else{
			Log.i(TAG, "[setCameraMode] create XMediaRecorder cameraMode:"+cameraMode.name());
			mXMediaRecorder = new XMediaRecorder(mContext, mXEffects, mListener, cameraMode);
		}
	}
	
	public boolean usePlugin(){
		return mXMediaRecorder.usePlugin();
	}
	
	public EffectType.CamaraMode getCameraMode(){
		if (DEBUG) Log.i(TAG, "[getCameraMode]");
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getVideoMode();
		}

		return null;
	}

	public void setEffects(XEffects effects){
		if (DEBUG) Log.i(TAG, "[setEffects]");
		mXEffects = effects;
		if (mXMediaRecorder != null){
			mXMediaRecorder.setEffects(effects);
		}
	}

	public void setListener(XVideoRecorderInfoListener listener){
		if (DEBUG) Log.i(TAG, "[setListener]");
		mListener = listener;
		if (mXMediaRecorder != null){
			mXMediaRecorder.setListener(listener);
		}
	}
	
	public int getVideoWidth(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getVideoWidth();
		}
		
		return 0;
	}
	
	public int getVideoHeight(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getVideoHeight();
		}
		
		return 0;
	}
	
	public XWgSurfaceView getXSurfaceView(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getXSurfaceView();
		}
		
		return null;
	}
	
	public void startPreview(int cameraId){
		if (DEBUG) Log.i(TAG, "[startPreview]");
		if (mXMediaRecorder != null){
			mXMediaRecorder.startPreview(cameraId);
		}
	}
	
	public void stopPreview(){
		if (DEBUG) Log.i(TAG, "[stopPreview]");
		if (mXMediaRecorder != null){
			mXMediaRecorder.stopPreview();
		}
	}
	
	public boolean isPreview(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.isPreview();
		}
		return false;
	}
	
	public int getNumberOfCameras() {return CameraHolder.instance().getNumberOfCameras();}

	public int changeCamera(){
		if (DEBUG) Log.i(TAG, "[changeCamera]");
		if (mXMediaRecorder != null){
			return mXMediaRecorder.changeCamera();
		}
		return -1;
	}
	
	public boolean isFrontCamera(){
		if (mXMediaRecorder != null && mXMediaRecorder.getCamLayer() != null){
			return mXMediaRecorder.getCamLayer().isFrontCamera();
		}
		return false;
	}
		
	public boolean isSupportFlashMode(EffectType.FlashMode flashMode) {
		if (mXMediaRecorder != null){
			return mXMediaRecorder.isSupportFlashMode(flashMode);
		}
		return false;		
	}
	
	public void setFlashMode(EffectType.FlashMode flashMode){
		if (mXMediaRecorder != null){
			mXMediaRecorder.setFlashMode(flashMode);
		}
	}
	
	public int getCameraMaxZoom(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getCamLayer().getMaxZoom();
		}
		return 0;
	}
	
	public int getCameraZoom(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getCamLayer().getZoom();
		}
		return 0;
	}
	
	/**
	 * After setting the zoom, the value is read back with getZoom() rather than reusing zoomValue,
	 * so the surface view shows whatever value the layer holds after setZoom.
	 */
	public void setCameraZoom(int zoomValue){
		if (mXMediaRecorder != null){
			mXMediaRecorder.getCamLayer().setZoom(zoomValue);
		}
		if (mXMediaRecorder != null){
			mXMediaRecorder.getXSurfaceView().setCurrentZoom(mXMediaRecorder.getCamLayer().getZoom());
		}		
	}
	
	
	//拍照 -----------
	/**
	 * GT-N7000 在 DEF_VIDEO_HEIGHT 模式录像时不支持拍照
	 */
	public boolean isSupportTakePicuture(){
		// Capture is allowed unless all three conditions hold together; with no delegate the
		// answer is always true.
		if (mXMediaRecorder != null){
			boolean isVideoHeightMode = mXMediaRecorder.getVideoMode() == EffectType.CamaraMode.DEF_VIDEO_HEIGHT;
			boolean isRecording = mXMediaRecorder.isRecording();
			boolean isGTN7000 = Build.MODEL.equals("GT-N7000");
			
			if (isRecording
			&& isVideoHeightMode
			&& isGTN7000){
				return false;
			}
		}
		return true;
	}
	
	public void takePicture(XVideoTakePicture takePicture,String savePictureFilePath){
		mTakePicture = takePicture;
		if (mXMediaRecorder != null){
			// The path is stored on the shared XTakePicture before capture is requested and read
			// by the save thread only when it runs, so another takePicture before then changes
			// where the earlier image is written.
			mXTakePicture.setImageSaveFilePath(savePictureFilePath);
			mXMediaRecorder.takePicture(mXTakePicture.getPictureCallback());
		}
	}
	
	public int getPreviewRotation(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getVideoRotation();
		}
		return 0;
	}

	public int start(String key, String outputDir) {
		if (DEBUG) Log.i(TAG, "[start] mXMediaRecorder:"+mXMediaRecorder);
		if (mXMediaRecorder != null){
			return mXMediaRecorder.start(key, outputDir);
		}
		return -1;
	}

	public int stop() {
		if (DEBUG) Log.i(TAG, "[stop]");		
		if (mXMediaRecorder != null){
			return mXMediaRecorder.stop();
		}
		return -1;
	}
	
	public boolean isSupportPauseAndResume() {
		if (mXMediaRecorder != null){
			return mXMediaRecorder.isSupportPauseAndResume();
		}
		return false;
	}

	public int pause() {
		if (DEBUG) Log.i(TAG, "[pause]");
		if (mXMediaRecorder != null){
			return mXMediaRecorder.pause();
		}
		return -1;
	}

	public int resume() {
		if (DEBUG) Log.i(TAG, "[resume]");
		if (mXMediaRecorder != null){
			return mXMediaRecorder.resume();
		}
		return -1;
	}
	
	public int release(){
		if (DEBUG) Log.i(TAG, "[release]");
		// When a delegate exists, its result is returned at once and mXEffects is not released
		// here; the field is not cleared, so later calls still reach the released delegate.
		if (mXMediaRecorder != null){
			return mXMediaRecorder.release();
		}
		if (mXEffects != null){
			mXEffects.release();
		}
		
		return -1;
	}

	public int getStatus() {
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getStatus();
		}
		return -1;
	}

	public boolean isRecording(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.isRecording();
		}
		return false;
	}
	
	public boolean isPause(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.isPause();
		}
		return false;
	}
	
	public boolean isStop(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.isStop();
		}
		// isStop and isUnknow report true when there is no delegate, while the other state queries
		// report false.
		return true;
	}

	public boolean isUnknow(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.isUnknow();
		}
		return true;
	}
	
	//线 ------	
	public boolean isShowGliderLine(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getXSurfaceView().isShowGliderLine();
		}
		return false;
	}
	
	public void changeGliderLine(boolean isShow){
		if (mXMediaRecorder != null){
			mXMediaRecorder.getXSurfaceView().changeGliderLine(isShow);
		}
	}


	//平衡仪 ------	
	public boolean isShowBalance(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getXSurfaceView().isEnableBalanView();
		}
		return false;		
	}
	
	public void changeBalance(boolean isShow){
		if (mXMediaRecorder != null){
			mXMediaRecorder.getXSurfaceView().enableBalanceView(isShow);
		}		
	}
	
	//预览样式--------
	public EffectType.PreviewMode getCurrentPreviewMode(){
		if (mXMediaRecorder != null){
			return mXMediaRecorder.getXSurfaceView().getSurfaceViewMode();
		}
		return null;	
	}
	
	public void setCurrentPreviewMode(EffectType.PreviewMode previewMode){
		if (mXMediaRecorder != null){
			mXMediaRecorder.getXSurfaceView().setSurfaceViewMode(previewMode);
		}
	}
	
	public void setXSurfaceSizeChange(XVideoSurfaceSizeChangeListener listener){
		if (mXMediaRecorder != null){
			mXMediaRecorder.getXSurfaceView().setXSurfaceSizeChange(listener);
		}		
	}
	
	//缩放和自动对焦 -------
	public boolean onTouchZoomEvent(MotionEvent event){
		// Returns false when the delegate has no zoom helper, leaving the event for the caller to
		// handle.
		if (mXMediaRecorder != null && mXMediaRecorder.getXCameraZoom() != null){
			return mXMediaRecorder.getXCameraZoom().onTouchZoomEvent(event);
		}
		return false;
	}
	
	public boolean onTouchFocusEvent(MotionEvent event){
		if (mXMediaRecorder != null && mXMediaRecorder.getXCameraZoom() != null){
			return mXMediaRecorder.getXCameraZoom().onTouchFocusEvent(event);
		}
		return false;
	}
	 
	class XTakePicture{
		private TakePictureCallback mTakePictureCallback;	
		private String mImagPath;
		/**
		 * True means no save is running; the camera callback sets it to false when a save starts,
		 * and the save thread sets it back on every exit path.
		 */
		private volatile boolean mSaveComplete = true;
		private Object mLock = new Object();
		
		public XTakePicture(){
			mTakePictureCallback = new TakePictureCallback();
		}
		
		public Camera.PictureCallback getPictureCallback(){
			return mTakePictureCallback;
		}
		
		public void setImageSaveFilePath(String savePath){
			mImagPath = savePath;
		}
		
		class TakePictureCallback implements Camera.PictureCallback{

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Log.i(TAG, "onPictureTaken");
				// For DEF_PHOTO_HEIGHT and any other mode outside the three listed, the preview is
				// restarted here, because Android's camera stops its preview after takePicture
				// delivers a JPEG.
				EffectType.CamaraMode mode = getCameraMode();
				if (mode != EffectType.CamaraMode.DEF_VIDEO_COMMON
				 && mode != EffectType.CamaraMode.DEF_VIDEO_HEIGHT
				 && mode != EffectType.CamaraMode.DEF_PHOTO_COMMON){
					camera.startPreview();		
				}		

				if (mSaveComplete){
					// Taken here, on the callback's thread, so a second capture can't start a
					// save of its own before this one runs.
					mSaveComplete = false;
					new SaveIMGThread(data).start();
				}else{
					// A capture that arrives while the previous save is still running is dropped:
					// its bytes are not saved and no callback fires.
					Log.e(TAG, "take pictrue too fast");
				}
			}
		}

		class SaveIMGThread extends Thread {
			private byte[] mSaveData = null;
			public SaveIMGThread(byte[] data){
				this.mSaveData = data;
			}
			
			@Override
			public void run() {
				// With no path set nothing is saved and no callback fires, and mSaveComplete is set
				// back to true so later captures are still accepted.
				if (mImagPath == null){
					Log.e(TAG, "[SaveIMGThread-run] save filePath:"+mImagPath);
					mSaveComplete = true;
					return;
				}
				
				boolean success = true;
				// The mode is read when the thread runs, not when the capture happened, so a mode
				// switch in between changes how the bytes are handled.
				EffectType.CamaraMode mode = getCameraMode();
				if (DEBUG) Log.i(TAG, "[SaveIMGThread-run] save filePath:"+mImagPath);
				Bitmap bitmap = null;
				File f = null;
				try{
					f = new File(mImagPath);
					if (!f.getParentFile().exists()){
						f.getParentFile().mkdirs();
					}
					
					if (f.exists()){
						f.delete();
					}	
				}catch (Exception e) {
					success = false;
					mSaveComplete = true;
					e.printStackTrace();
				}

				// In these modes the bytes are treated as a raw pixel frame of the current video
				// size; Bitmap.createBitmap needs at least width×height ints, for example 921,600
				// for a 1280×720 frame.
				if (mode == EffectType.CamaraMode.DEF_VIDEO_COMMON
				|| mode == EffectType.CamaraMode.DEF_PHOTO_COMMON
				|| mode == EffectType.CamaraMode.DEF_VIDEO_HEIGHT){
					try{
						int[] rgba = XUtils.convertByteRGBAToRGBAInt(mSaveData);								
						int width = getVideoWidth(), height = getVideoHeight();
						Log.i(TAG, "save image width: "+width+",height:"+height);
						
						Bitmap tmpbitmap = Bitmap.createBitmap(rgba, width, height, Bitmap.Config.ARGB_8888);
						int rotation = mXMediaRecorder.getCamLayer().getCameraRotation();
						// For a rotation of 90, the matrix form of createBitmap turns a 1280×720
						// bitmap into 720×1280; the unrotated copy is then recycled.
						if (rotation != 0) {
							Matrix m =  new Matrix();
							m.setRotate(rotation, tmpbitmap.getWidth()/2, tmpbitmap.getHeight()/2);
							bitmap = Bitmap.createBitmap(tmpbitmap, 0, 0, tmpbitmap.getWidth(), tmpbitmap.getHeight(),m, true);
							tmpbitmap.recycle();
						}else{
							bitmap = tmpbitmap;
						}
						
						// The bitmap reaches the listener before the file is written, and because
						// bitmap is now non-null, the path-only callback in the finally block is
						// skipped.
						if (mTakePicture != null && bitmap != null){
							if (DEBUG) Log.i(TAG, "[SaveIMGThread-run] onPictureTaken bitmap:"+bitmap);
							mTakePicture.onPictureTaken(bitmap, null);
						}
					}catch (Exception e) {
						success = false;
						mSaveComplete = true;
						e.printStackTrace();
					}
				}
				
				FileOutputStream fout = null;
				try{
						f.createNewFile();
						fout = new FileOutputStream(f);

						// A bitmap is written as a JPEG at quality 100; otherwise the bytes are
						// written exactly as the camera delivered them.
						if (bitmap != null){
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);				
						}else{
							fout.write(mSaveData);
						}
						// Reset to true here, so a failure during preparation or conversion does
						// not mark the result as failed once the file has been written.
						success = true;
				}catch (Exception e) {
					success = false;
					mSaveComplete = true;
					e.printStackTrace();
				}finally{
					try{
						// The flag is cleared first in the finally block, so new captures are
						// accepted even if close or a callback throws.
						mSaveComplete = true;

						if (fout != null){
							fout.close();
						}
						
						if (mTakePicture != null && bitmap == null){
							if (DEBUG) Log.i(TAG, "[SaveIMGThread-run] onPictureTaken:"+mImagPath);
							mTakePicture.onPictureTaken(null, mImagPath);
						}
						
						if (DEBUG) Log.i(TAG, "[SaveIMGThread-run] onPictureTakenComplete:"+mTakePicture);
						// The receiver gets the path on success, or null if the write step failed.
						if (mTakePicture != null){
							mTakePicture.onPictureTakenComplete(success?mImagPath:null);
						}
						// The bitmap is recycled after the callbacks return, so a listener that
						// needs it later must copy it inside onPictureTaken.
						if (bitmap != null){
							bitmap.recycle();
							bitmap = null;
						}
						mSaveData = null;
						// The rotation and EXIF values are read only for the debug log, last, so a
						// camera layer gone by now skips neither the close nor the callbacks.
						int rotation = mXMediaRecorder.getCamLayer().getCameraRotation();
						int imagerottion = XUtils.getExifOrientation(mImagPath);
						if (DEBUG) Log.i(TAG, "[SaveIMGThread-run] rotation:"+rotation+",imagerottion:"+imagerottion);
					}catch (Exception e) {
						mSaveComplete = true;
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	
	public interface XVideoSurfaceSizeChangeListener extends XMediaRecorder.XSurfaceSizeChangeListener{	}
	
	public interface XVideoRecorderInfoListener<T> extends XMediaRecorder.XMediaRecorderInfoListener<T>{	}
	
	/**
	 * onPictureTaken receives either a bitmap with a null path, or a null bitmap with the saved
	 * path, and never both.
	 */
	public interface XVideoTakePicture{
		void onPictureTaken(Bitmap bitmap,String path);
		void onPictureTakenComplete(String path);
	}
}
