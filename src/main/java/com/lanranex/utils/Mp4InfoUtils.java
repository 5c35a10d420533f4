/*
 * Extends Mp4Info, built from a file path, with a static helper that opens the video in an
 * XMediaPlayer, captures a frame at position 6.0 scaled to the given size, then releases the
 * player.
 */
package com.lanranex.utils;

import android.graphics.Bitmap;

import com.lanranex.workers.XMediaPlayer;

import effect.Mp4Info;

/**
 * Mp4 视频信息工具类
 * 
 */
public class Mp4InfoUtils extends Mp4Info {

	public Mp4InfoUtils(String filepath) {
		super(filepath);
	}

	/**
	 * 获取视频截图
	 * 
	 * @param path
	 * @param videoWidth
	 * @param videoHeight
	 * @return
	 */
	public static Bitmap getVideoCapture(String path, int videoWidth,
			int videoHeight) {
		XMediaPlayer player = new XMediaPlayer(ContextHolder.getContext(), null, true);
		player.open(path);
		Bitmap bitmap = player.videScreenCapture(6.0, videoWidth, videoHeight); // 视频截图
		player.release();
		return bitmap;
	}
}
