/*
 * Loads the effect native library once and exposes version, log-level and media-file queries
 * through JNI. getInstance creates the singleton lazily, and its constructor triggers loading.
 * loaderJni tries a main library path and then a secondary one, and mIsLoader stops any later
 * reload. The static queries check that the file exists before calling native code.
 */
package effect;

import android.text.TextUtils;

import com.lanranex.utils.PluginUtils;

import java.io.File;

public class XEffectJniUtils {
	@SuppressWarnings("unused")
	public static boolean OPEN_DEBUG = true; // 打开debug
	private static XEffectJniUtils mXEffectJniUtils = null;

	private XEffectJniUtils() {
		loaderJni();
	}

	public static XEffectJniUtils getInstance() {
		if (null == mXEffectJniUtils) {
			mXEffectJniUtils = new XEffectJniUtils();
		}
		return mXEffectJniUtils;
	}

	/**
	 * JNI库是否已加载（可能指定了库路径）
	 */
	private static boolean mIsLoader = false;

	public static void loaderJni() {
		// The main path is tried first. It is set to loaded only when the load returns without
		// throwing.
		if (!mIsLoader) {
			try {
				String path = PluginUtils.getMainLibraryPath();
				if (!TextUtils.isEmpty(path)) {
					// 这个方法的参数是名字，而不是路径，该方法可以配合不同架构中不同名的so来使用。
					if (path.endsWith("effect_Effects")) {
						System.loadLibrary(path);
					} else {
						System.load(path + "/libeffect_Effects.so");
					}
					mIsLoader = true;
				}
			} catch (UnsatisfiedLinkError e) {
			} catch (Throwable e) {
			}
		}
		if (!mIsLoader) {
			try {
				String path = PluginUtils.getSecondaryLibraryPath();
				if (!TextUtils.isEmpty(path)) {
					System.load(path + "/libeffect_Effects.so");
					mIsLoader = true;
				}
			} catch (UnsatisfiedLinkError e) {
			} catch (Throwable e) {
			}
		}
	}

	public String getJniVersion() {
		return native_getVersion();
	}

	/**
	 * 设置log级别
	 * 
	 * @param loglevel
	 *            log级别
	 */
	public void setLogLevel(EffectType.LOGLevel loglevel) {
		// Every level except LOG_NONE turns on Java-side debug logging.
		if (loglevel != EffectType.LOGLevel.LOG_NONE) {
			OPEN_DEBUG = true;
		} else {
			OPEN_DEBUG = false;
		}
		// Native code receives the ordinal, so the order of the enum's declarations sets the level
		// number.
		native_setLogLevel(loglevel.ordinal());
	}

	/**
	 * 获取视频总时长
	 * 
	 * @param filePath
	 *            本地路径
	 * @return 视频总时长，文件不存在时为0
	 */
	public static double getTotalTime(String filePath) {
		// A null path, like a missing file, returns 0 without calling native code.
		if (null == filePath) {
			return 0;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return 0;
		}
		return native_getTotalTime(filePath);
	}

	/**
	 * A null or missing file returns 0 without calling native code.
	 */
	public static int getMp4Angle(String filePath) {
		if (null == filePath) {
			return 0;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return 0;
		}
		return native_getMp4Angle(filePath);
	}

	/****************************************************** JNI接口 ****************************************************/
	/**
	 * 获取JNI版本
	 * 
	 * @return 版本
	 */
	private native String native_getVersion();

	/**
	 * 设置log级别
	 * 
	 * @param level
	 *            log级别
	 */
	private native void native_setLogLevel(int level);

	/**
	 * 获取视频总时长
	 * 
	 * @param filePath
	 *            本地路径
	 * @return 视频总时长
	 */
	private static native double native_getTotalTime(String filePath);

	private static native int native_getMp4Angle(String filePath);
}
