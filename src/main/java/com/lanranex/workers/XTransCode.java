/*
 * Runs one XEffectTransCode job that converts an input media file to an output file with the
 * constructor's XEffects applied, and forwards its progress callbacks to a caller-supplied
 * listener. Callers open the file pair, then start and stop saving, and finally call release. The
 * getters read duration, video and audio properties from the same transcoder.
 */
package com.lanranex.workers;

import android.util.Log;

import effect.XEffectJniUtils;
import effect.XEffectTransCode;
import effect.XEffects;

public class XTransCode {
	private static final boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	private static final String TAG = "ZC_JAVA_XTransCode";
	/**
	 * Adds no methods, so it has exactly the OnScheduleListener callbacks.
	 */
	public interface TransCodeInfoListener extends XEffectTransCode.OnScheduleListener {};
	
	XEffectTransCode mTransCode = null;
	XEffects mEffect = null;
	/**
	 * A null listener registers nothing, and setListener can supply one later.
	 */
	public XTransCode(XEffects effect, TransCodeInfoListener listener){
		mTransCode = new XEffectTransCode();
		mEffect = effect;
		if(listener != null) mTransCode.setOnInfoListener(listener);
	}
	
	/**
	 * Null is ignored, so an already registered listener stays in place.
	 */
	public void setListener(TransCodeInfoListener listener){
		if(listener != null) mTransCode.setOnInfoListener(listener);
	}
	
	public int open(final String infilename, final String outfilename){
		// The effect stored by the constructor is used for every open, and the result code is
		// returned unchanged.
		int res = mTransCode.open(infilename, outfilename, mEffect);
		if(DEBUG){
			Log.i(TAG, "[OPEN] totalTime:"+mTransCode.getTotalTime()+",video width:"+mTransCode.getVideoWidth()+",video height;"+mTransCode.getVideoHeight());
		}
		return res;
	}
	
	public int start(){
		int res = mTransCode.startSave();
		if(DEBUG){
			Log.i(TAG, "start res:"+res);
		}
		return res;
	}
	
	public int stop(){
		int res = mTransCode.stopSave();
		if(DEBUG){
			Log.i(TAG, "stop res:"+res);
		}
		return res;
	}
	
	public int getStatus(){
		return mTransCode.getStatus();
	}
	
	public void release(){
		if(mTransCode!=null){
			mTransCode.release();
		}
	}
	
	 //获得媒体文件播放的总时长
	public double getTotalTime(){
		return mTransCode.getTotalTime();
	}
	
	//获取视频宽度
	public int getVideoWith(){
		return mTransCode.getVideoWidth();
	}
	
	//获取视频高度
	public int getVideoHeight(){
		return mTransCode.getVideoHeight();
	}
	
	//获取视频角度
	public int getAngle(){
		return mTransCode.getAngle();
	}
	
	//获取视频声道数
	public int getChannels(){
		return mTransCode.getChannels();
	}
	
	//获取视频对应的bit/channel
	public int getBitsPerChannel(){
		return mTransCode.getBitsPerChannel();
	}
	
	//获取视频对应的sample rate
	public int getSampleRate(){
		return mTransCode.getSampleRate();
	}
}
