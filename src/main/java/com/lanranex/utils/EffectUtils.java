package com.lanranex.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import effect.EffectType;
import effect.XEffects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 特效工具类
 *
 */
public class EffectUtils {
	private static final String TAG = "ZC_JAVA_EffectUtils";
	private static final boolean DEBUG = true;
	private Context mcontext = null;

	private EffectList mEffectList;

	/**
	 * 构造
	 * 
	 * @param context
	 *            上下文
	 */
	public EffectUtils(Context context) {
		this.mcontext = context;
		mEffectList = new EffectList();
	}

	/**
	 * 从文件读取文本
	 * 
	 * @param filename
	 *            文件名
	 * @return 返回文本
	 */
	private String readTextFile(String filename) {
		if (DEBUG)
			Log.i(TAG, "[readTextFile] filename :" + filename);

		InputStream is = null;
		try {
			is = mcontext.getAssets().open(filename);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buff = new byte[1024];
		int len = 0;
		try {
			while ((len = is.read(buff)) != -1)
				baos.write(buff, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable asset or a failed read returns null, and callers must treat null as
			// "no configuration".
			return null;
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Uses the platform default charset, so config assets are expected to be in that encoding.
		return baos.toString();
	}

	/**
	 * 根据实体bean 改变特效的解析路径
	 * 
	 * @param effects
	 *            特效容器
	 * @param effectBean
	 *            特效实体
	 * @param width
	 * @param height
	 * @param n
	 * @param rt
	 */
	public void changeEffectdWithEffectBean(XEffects effects,
			EffectBean effectBean, int width, int height, int n, Rect rt) {
		changeEffectdWithEffectBean(effects, effectBean, width, height, n, rt,
				0);
	}

	/**
	 * 根据实体bean 改变特效的解析路径
	 * 
	 * @param effects
	 *            特效容器
	 * @param effectBean
	 *            特效实体
	 * @param width
	 * @param height
	 * @param n
	 * @param rt
	 * @param angle
	 *            旋转角度
	 */
	public void changeEffectdWithEffectBean(XEffects effects,
			EffectBean effectBean, int width, int height, int n, Rect rt,
			int angle) {
		if (DEBUG)
			Log.i(TAG, "[changeEffectdWithEffectBean] width:" + width
					+ ",height:" + height + ",n:" + n + ",angle:" + angle);

		if (effectBean == null)
			throw new RuntimeException("effectBean is null");

		if (effectBean.getFilePath() == null
				|| "".equals(effectBean.getFilePath().trim())) {
			// An empty or blank file path means "remove this effect": the effect under the bean's
			// tag is dropped and nothing is added.
			effects.removeEffectsUseTag(effectBean.getEffectsTag());
			return;
		}

		if (DEBUG)
			Log.i(TAG,
					"[changeEffectdWithEffectBean] tag:"
							+ effectBean.getEffectsTag() + ","
							+ effectBean.getZHName());
		String filePath = effectBean.getFilePath();

		if (DEBUG)
			Log.i(TAG, "angle:" + angle + ",filePath:" + filePath
					+ ",getType:" + effectBean.getType());
		// The two fold types swap to a fixed fold config when the video is rotated by 90 or 270
		// degrees, replacing the bean's own file path.
		if (effectBean.getType() == EffectType.KEF_TYPE_FOLD_LR) {
			if (angle == 90 || angle == 270) {
				filePath = "effectcfg/video/fold_tb.cfg";
			}
		} else if (effectBean.getType() == EffectType.KEF_TYPE_FOLD_TB) {
			if (angle == 90 || angle == 270) {
				filePath = "effectcfg/video/fold_lr.cfg";
			}
		}

		// 是否横屏
		if (angle == 90 || angle == 270) {
			int tmp = width;
			width = height;
			height = tmp;
		}

		String cfgdata = readTextFile(filePath);
		// A missing or unreadable config aborts, as in addMusic, and leaves any existing effect
		// under this tag unchanged.
		if (cfgdata == null)
			return;
		if (DEBUG) {
			Log.i(TAG, cfgdata);
		}

		XEffects.XEffect teffect = effects.newEffectWithCfgFile(cfgdata, false);
		teffect.setEffectTag(effectBean.getEffectsTag());
		teffect.setTableRect(0, 0, width, height);
		// 马赛克特效需要设置处理区域
		if (effectBean.getType() == EffectType.KEF_TYPE_MOSAIC) {
			if (rt == null)
				throw new RuntimeException(
						"KEF_TYPE_MOSAIC request set Rect");
			teffect.setProcessRect(rt.left, rt.top, rt.width(), rt.height());

			teffect.setEffectMosaic(n);
		}

		// Applying the effect by tag keeps at most one effect per tag in the container.
		setEffect(effects, teffect, effectBean.getEffectsTag());
	}

	/**
	 * 设置特效
	 * 
	 * @param effects
	 *            特效容器
	 * @param effect
	 *            XEffect
	 * @param ntag
	 *            特效tag
	 */
	private void setEffect(XEffects effects, XEffects.XEffect effect, int ntag) {
		if (effects == null)
			return;
		// An existing tag is replaced in place so its position is kept; a new tag is appended at
		// the back.
		if (effects.haveTheEffectWithTag(ntag)) {
			if (DEBUG)
				Log.i(TAG, "[setEffect] repleace effect");
			effects.replaceEffectsWithTag(effect, ntag);
		} else {
			if (DEBUG)
				Log.i(TAG, "[setEffect] add effect");
			effects.addEffectsInBackWithTag(effect, -1);
		}
	}

	/**
	 * 添加声音
	 * 
	 * @param effects
	 *            特效容器
	 * @param filename
	 *            特效文件
	 * @param fmusic
	 *            声音文件名
	 * @param channels
	 *            声道 1：单声道，2：双声道
	 * @param samplerate
	 *            采样率
	 * @param bitspersample
	 *            比特数
	 * @param percent
	 *            分贝/百分比
	 * @param ntag
	 *            特效tag
	 */
	public void addMusic(XEffects effects, String filename, String fmusic,
			int channels, int samplerate, int bitspersample, double percent,
			int ntag) {
		// A null or blank config file name removes the music effect for this tag.
		if (filename == null || "".equals(filename.trim())) {
			effects.removeEffectsUseTag(ntag);
			return;
		}

		String cfgdata = readTextFile(filename);
		// A missing or unreadable config aborts silently and leaves any existing effect under this
		// tag unchanged.
		if (cfgdata == null)
			return;
		if (DEBUG) {
			Log.i(TAG, cfgdata);
		}

		XEffects.XEffect teffect = effects.newEffectWithCfgFile(cfgdata, false);
		teffect.setEffectTag(ntag);

		teffect.setMusicParam(fmusic, channels, samplerate, bitspersample,
				percent);

		if (effects.haveTheEffectWithTag(ntag)) {
			effects.replaceEffectsWithTag(teffect, ntag);
		} else {
			effects.addEffectsInBackWithTag(teffect, -1);
		}
	}

	/**
	 * 变音
	 * 
	 * @param effects
	 *            特效容器
	 * @param filename
	 *            特效文件
	 * @param channels
	 *            声道 1：单声道，2：双声道
	 * @param samplerate
	 *            采样率
	 * @param bitspersample
	 *            比特数
	 * @param ntag
	 *            特效tag
	 */
	public void changeAudioInflexion(XEffects effects, String filename,
			int channels, int samplerate, int bitspersample, int ntag) {
		// A null or blank config file name removes the pitch effect for this tag.
		if (filename == null || "".equals(filename.trim())) {
			effects.removeEffectsUseTag(ntag);
			return;
		}

		String cfgdata = readTextFile(filename);
		if (cfgdata == null)
			return;
		if (DEBUG) {
			Log.i(TAG, cfgdata);
		}

		XEffects.XEffect teffect = effects.newEffectWithCfgFile(cfgdata, false);
		teffect.setEffectTag(ntag);

		teffect.setAInflexionParam(channels, samplerate, bitspersample);

		if (effects.haveTheEffectWithTag(ntag)) {
			effects.replaceEffectsWithTag(teffect, ntag);
		} else {
			effects.addEffectsInBackWithTag(teffect, -1);
		}
	}

	/**
	 * 解析xml
	 * 
	 * @param filename
	 *            文件名
	 */
	public void parseXml(String filename) {
		if (mEffectList == null) {
			mEffectList = new EffectList();
		} // end if

		// Clears the list before parsing, so a failed open or parse leaves an empty list, not the
		// old contents.
		mEffectList.clear();

		InputStream input = null;
		try {
			input = mcontext.getAssets().open(filename);
			mEffectList.parse(input);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // end try ~ catch
	}

	/**
	 * 得到特效
	 * 
	 * @param type
	 *            特效类型
	 * @return 返回特效集合
	 */
	public List<EffectBean> getEffects(int type) {
		return mEffectList.getEffects(type);
	}

	/**
	 * 得到特效
	 * 
	 * @param beans
	 *            特效集合
	 * @param type
	 *            特效类型
	 * @return 返回特效
	 */
	public EffectBean getEffectBean(List<EffectBean> beans, int type) {
		if (beans == null)
			return null;

		for (int i = 0; i < beans.size(); i++) {
			EffectBean bean = beans.get(i);
			if (bean != null && bean.getType() == type) {
				return bean;
			}
		}

		return null;
	}

	/**
	 * 根据图标名得到特效
	 * 
	 * @param beans
	 *            特效集合
	 * @param picName
	 *            图标名
	 * @return 返回特效
	 */
	public EffectBean getEffectBean(List<EffectBean> beans, String picName) {
		if (beans == null)
			return null;

		for (int i = 0; i < beans.size(); i++) {
			EffectBean bean = beans.get(i);
			// A null picName never matches, because the stored name is the receiver of equals.
			if (bean != null
					&& bean.getPicName() != null
					&& bean.getPicName().equals(
							picName)) {
				return bean;
			}
		}

		return null;
	}

	/**
	 * 去除特效
	 * 
	 * @param beans
	 *            特效对象集合
	 * @param type
	 *            要去除的特效类型
	 * @return 返回过滤后的
	 */
	public List<EffectBean> removeEffectBean(List<EffectBean> beans, int type) {
		if (beans == null)
			return null;

		for (int i = 0; i < beans.size(); i++) {
			EffectBean bean = beans.get(i);
			if (bean != null && bean.getType() == type) {
				beans.remove(i);
				// Steps back after a removal so the element shifted into index i is checked too;
				// the list passed in is modified and returned.
				i--;
			}
		}

		return beans;
	}

	/**
	 * 创建adapter
	 * 
	 * @param context
	 *            上下文
	 * @param effects
	 *            特效
	 * @param textViewResourceId
	 *            item layout
	 * @return 返回特效
	 */
	public EffectList.EffectAdapter createEffectAdapter(Context context,
			List<EffectBean> effects, int textViewResourceId) {
		return mEffectList.createEffectAdapter(context, effects,
				textViewResourceId);
	}
}
