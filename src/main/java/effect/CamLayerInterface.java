package effect;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.view.SurfaceView;

/**
 * Camera view contract; calls that need an open camera may throw or do nothing when it is closed.
 */
public interface CamLayerInterface {
	public abstract void release();
	/**
	 * 打开摄像头
	 * @param cameraid < 0 时，开启后调用getcamera 获取摄像头
	 * @return
	 */
	public abstract boolean openCamera(int cameraid);
	
	/**
	 * 开始预览
	 * @param usePlugin opengl 参数
	 */
	public abstract void startPreview(boolean usePlugin);
	
	/**
	 * 获取摄像头对象
	 * @return
	 */
	public abstract Camera getCamera();
	
	/**
	 * 获取摄像头参数
	 * @return
	 */
	public abstract Parameters getParameter();
	
	/**
	 * 设置摄像头参数
	 * @param param
	 */
	public abstract void setParameter(Parameters param);
	
	/**
	 * 获取预览控件
	 * @return
	 */
	public abstract SurfaceView getSurfaceView();
   /**
    * 获取当前摄像头ID
    * @return
    */
	public abstract int getCameraId();
	
	/**
	 * 停止预览
	 */
	public abstract void stopPreview();
	
	/**
	 * 摄像头当前角度
	 * @return
	 */
	public abstract int getCameraRotation();

	/**
	 * True from startPreview until stopPreview, closeCamera, or surface destruction.
	 */
	boolean isPriviewing();
	
	void setPreviewCallback(PreviewCallback callback);
	
	/**
	 * Delivers at most one frame; does nothing when the camera is closed.
	 */
	void setOneShotPreviewCallback(PreviewCallback callback);
}
