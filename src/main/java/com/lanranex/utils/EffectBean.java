/*
 * Plain data holder for one effect entry: a tag, an effects type used for grouping, a type, a file
 * path and two names, all settable after construction.
 */
package com.lanranex.utils;

public class EffectBean {
	
	
	/**
	 * Values are distinct powers of two: 1, 2 and 4.
	 */
	public static final int TYPE_EFFECTS_AUDIO = 0x00000001; // 音频
	public static final int TYPE_EFFECTS_VIDEO = 0x00000002; // 视频
	public static final int TYPE_EFFECTS_IMAGE = 0x00000004; // 图片
	
	/**
	 * Key by which EffectList groups beans.
	 */
	private int mEffectsType;
	
	private int mEffectsTag;
	private int mType;
	private String mFilePath;
	private String mZHName;
	private String mPicName;
	
	/**
	 * Takes the tag before the effects type, which is the reverse of the field order above.
	 */
	public EffectBean(int effectsTag, int effectsType, int type, String filePath, String chname, String picname){
		mEffectsType = effectsType;
		mEffectsTag = effectsTag;
		mType = type;
		mFilePath = filePath;
		mZHName = chname;
		mPicName = picname;
	}
	
	public int getEffectsType() {
		return mEffectsType;
	}

	public void setEffectsType(int effectsType) {
		this.mEffectsType = effectsType;
	}
	
	public int getEffectsTag() {
		return mEffectsTag;
	}

	public void setEffectsTag(int effectsTag) {
		this.mEffectsTag = effectsTag;
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public String getZHName() {
		return mZHName;
	}

	public void setZHName(String mZHName) {
		this.mZHName = mZHName;
	}

	public String getPicName() {
		return mPicName;
	}

	public void setPicName(String mPicName) {
		this.mPicName = mPicName;
	}
}
