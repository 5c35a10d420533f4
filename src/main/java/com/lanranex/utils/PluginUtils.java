/*
 * Decides whether the native effects library can be used, either loaded as a built-in library or
 * found as libeffect_Effects.so under the main plugin path. Load state is static and shared by all
 * instances, while the permission and playback flags belong to each instance and only count when
 * the library is mounted. Set the main path before checking if no built-in library exists.
 */
package com.lanranex.utils;

import android.util.Log;

import java.io.File;

/*
 * 命名规则
 * 公有方法
 * 变量，常量：对外的统一使用驼峰式命名
 */
public final class PluginUtils {
	private static final String TAG = "ZC_JAVA_PluginUtils";
	private boolean isAllowablePuQing=false;  //是否 允许使用这个插件
	private boolean isAllowablePlay = false; // 使用插件进行播放
	private static boolean isTried=false;
	private static boolean isPluginDownloaded=false; // 设置是否下载过Effects插件
	private static boolean isPluginBuildin=false;    // 设置是否成功装载内置effect 库，如果是则使用内置动态库
	private static String BUILDIN_LIB_NAME="effect_Effects";
	private static String PLUGIN_LIB_PATH_MAIN;
	private static String PLUGIN_LIB_PATH_SECONDARY;
	
	// 设置是否允许使用该插件
	public void setAllowablePuQing(boolean allowablePuQing) {
		this.isAllowablePuQing = allowablePuQing;
	}
	
	/**
	 * 设置播放插件
	 * @param isAllowablePlay
	 */
	public boolean setAllowablePluginPlay(boolean isAllowablePlay){
		
		// The playback flag is stored only when the library is mounted; otherwise it is forced
		// false and false is returned.
		if(isPluginMounted()){
			this.isAllowablePlay = isAllowablePlay;
			return true;
		}
		
		this.isAllowablePlay = false;
		return false;
	}
	
	// 插件是否可用 
	public boolean isPluginUseable() {
		if(!isPluginMounted()) return false;
		if(!isAllowablePuQing) return false;
		return true;
	}
	
	/**
	 * 使用用户是否可用插件进行播放
	 * @return
	 */
	public boolean isUseablePluginPlay(){
		boolean bo = isPluginMounted() && isAllowablePlay;
		Log.i(TAG, "[isUseablePluginPlay] user plugin play:"+bo);
		return bo;
	}
	
	public static void setMainLibraryPath(String path){
		PLUGIN_LIB_PATH_MAIN=path;
	}
	
	public static void setSecondaryLibraryPath(String path) {
		PLUGIN_LIB_PATH_SECONDARY=path;
	}
	
	public static String getMainLibraryPath(){		
		// With the built-in library both getters return its load name instead of a file path.
		if(isPluginBuildin) return BUILDIN_LIB_NAME;
		else return PLUGIN_LIB_PATH_MAIN;
	}
	
	public static String getSecondaryLibraryPath(){		
		if(isPluginBuildin) return BUILDIN_LIB_NAME;
		else return PLUGIN_LIB_PATH_SECONDARY;
	}
	
	// 插件是否已经装载
	public static boolean isPluginMounted(){
		// The built-in load is tried once; later calls reuse that result.
		if(!isTried){
			isTried=true;
			try
			{			    
				System.loadLibrary(BUILDIN_LIB_NAME);
				isPluginBuildin=true;
			}
			catch(UnsatisfiedLinkError e)
			{
				isPluginBuildin=false;
			}
			catch (Throwable e) {
				isPluginBuildin=false;
			}
		}	
		// The downloaded file is checked again on each call, so a file that appears later is
		// picked up.
		if(!isPluginBuildin)
		{
			File file=new File(PLUGIN_LIB_PATH_MAIN + "/libeffect_Effects.so");
			isPluginDownloaded=file.exists();
		}
		Log.i(TAG, "[isPluginMounted] isTried:"+isTried+",isPluginBuildin:"+isPluginBuildin+ ",isPluginDownloaded:"+isPluginDownloaded
			+",PLUGIN_LIB_PATH_MAIN:"+PLUGIN_LIB_PATH_MAIN+",PLUGIN_LIB_PATH_SECONDARY:"+PLUGIN_LIB_PATH_SECONDARY);
		if(!isPluginBuildin && !isPluginDownloaded) return false;
		return true;
	}
}
