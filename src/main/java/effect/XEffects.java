/*
 * Wraps a native effect list. Effects are created through the inner XEffect class, configured with
 * its setters, and then placed in the list by tag at the front or back, or replaced, removed, or
 * queried by tag. The list then processes Bitmaps or raw RGBA or NV21 byte buffers directly. It
 * can also be handed to XEffectTransCode.open through mNativeEffectList. The add, remove, replace
 * and clean methods discard the native int result and always return 0. The list and each effect
 * have separate release methods.
 */
package effect;

import android.graphics.Bitmap;
import android.util.Log;

public class XEffects {
	private final String TAG = "ZC_JAVA_Effects";
    /**
     * Also read by XEffect's constructors.
     */
    private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;

	/**
	 * Read by XEffectTransCode.open as the list handle passed to native code.
	 */
	public long	mNativeEffectList;
	
	/**
	 * The JNI library is loaded here because this class has no static initializer, and the load
	 * must come before native_CreateEffectList.
	 */
	public XEffects() {
		mNativeEffectList = 0;
		
		XEffectJniUtils.loaderJni();
		
        native_CreateEffectList();
	}
	
	/**
	 * A non-static inner class, so each effect belongs to one XEffects instance. add and replace
	 * on the list pass mNativeEffect to native code.
	 */
	public class XEffect {
		private final String TAG = "ZC_JAVA_Effect";
		
		public long	mNativeEffect;
		
		/**
		 * A zero result from native creation is logged without the DEBUG gate, but the object is
		 * still built, so the constructor does not signal failure to the caller.
		 */
		public XEffect(int ntype) {
        	long pEffect = native_CreateEffect(ntype);

			if(pEffect == 0) {
				Log.e(TAG, "create effect is error.");
			} else {
			    if(DEBUG) 
        		    Log.i(TAG, "mEffect=0x"+Long.toHexString(mNativeEffect));
			}
		}
		
		/**
		 * A true isfile treats cfg as a file name; false treats it as configuration text. Unboxing
		 * a null isfile throws NullPointerException.
		 */
		public XEffect(String cfg, Boolean isfile) {
		    long pEffect = 0;
		    
		    if(isfile)
		        pEffect = native_CreateEffectWithFile(cfg);
		    else	
			    pEffect = native_CreateEffectWithCfg(cfg);

			if(pEffect == 0) {
				Log.e(TAG, "create effect is error.");
			} else {
			    if(DEBUG) 
        		    Log.i(TAG, "mEffect=0x"+Long.toHexString(mNativeEffect));
			}
		}
		
		/**
		 * Forwards to native destroy and leaves mNativeEffect unchanged.
		 */
		public void release() {
			native_DestroyEffect();
		}
		
		public void setEffectTag(int tag) {
			native_SetEffectTag(tag);
		}

		/**
		 * Values are passed through with no range check in Java, as in every setter below.
		 */
		public void setEffectColor(int R, int G, int B) {
			native_SetEffectColor(R, G, B);
		}

		public void setEffectBWv(int nBw) {
			native_SetEffectBWv(nBw);
		}

		public void setEffectLumAndCon(int nLum, double nCon) {
			native_SetEffectLumAndCon(nLum, nCon);
		}

		public void setEffectFrame(Bitmap frame) {
			native_SetEffectFrame(frame);
		}
		
		public void setEffectFactor(double nfactor) {
			native_SetEffectFactor(nfactor);
		}

		public void setEffectMosaic(int nMosaic) {
			native_SetEffectMosaic(nMosaic);
		}

		/**
		 * Takes left, top, width and height like setTableRect, but goes to a separate native
		 * setter; neither validates the rectangle.
		 */
		public void setProcessRect(int left, int top, int width, int height) {
			native_SetProcessRect(left, top, width, height);
		}
		
		public void setTableRect(int left, int top, int width, int height) {
			native_SetTableRect(left, top, width, height);
		}
		
		/**
		 * The file name, audio format and percent reach native code unchanged. The list-level
		 * setMusicPercent and setVolume address an effect later by its tag.
		 */
		public void setMusicParam(String fmusic, int channels, int samplerate, int bitspersample, double percent) {
            native_SetMusicParam(fmusic, channels, samplerate, bitspersample, percent);
        }
        
        public void setAInflexionParam(int channels, int samplerate, int bitspersample) {
            native_SetAInflexionParam(channels, samplerate, bitspersample);
        }
        
        //jni 接口
        private native long native_CreateEffect(int type);
        private native long native_CreateEffectWithFile(String fileName);
        private native long native_CreateEffectWithCfg(String cfg);
        private native void native_DestroyEffect();
        private native void native_SetEffectTag(int tag);
		private native void native_SetEffectColor(int R, int G, int B);
		private native void native_SetEffectBWv(int nBw);
		private native void native_SetEffectLumAndCon(int nLum, double nCon);
		private native void native_SetEffectFrame(Bitmap frame);
		private native void native_SetEffectFactor(double nfactor);
		private native void native_SetEffectMosaic(int nMosaic);
		private native void native_SetProcessRect(int left, int top, int width, int height);
		private native void native_SetTableRect(int left, int top, int width, int height);
		
		private native void native_SetMusicParam(String fmusic, int channels, int samplerate, int bitspersample, double percent);
		
		private native void native_SetAInflexionParam(int channels, int samplerate, int bitspersample);
	}
	
	/**
	 * Needed because XEffect is an inner class: outside code would otherwise have to write
	 * outer.new XEffect.
	 */
	public XEffect newEffect(int ntype) {
		return new XEffect(ntype);
	}

    public XEffect newEffectWithCfgFile(String cfg, Boolean isfile) {
        return new XEffect(cfg, isfile);
    }
	
	/**
	 * The tag is the key that removeEffectsUseTag, replaceEffectsWithTag, haveTheEffectWithTag,
	 * setMusicPercent and setVolume use later.
	 */
	public int addEffectsInFrontWithTag(XEffect effect, int tag) {
		native_AddEffectsInFrontWithTag(effect.mNativeEffect, tag);
		return 0;
	}
	
	public int addEffectsInBackWithTag(XEffect effect, int tag) {
		native_AddEffectsInBackWithTag(effect.mNativeEffect, tag);
		return 0;
	}
	
	public int removeEffectsUseTag(int tag) {
		native_RemoveEffectsUseTag(tag);
		return 0;
	}
    
	/**
	 * Any nonzero native result maps to true. The result is a boxed Boolean.
	 */
	public Boolean haveTheEffectWithTag(int tag) {
		return (native_HaveTheEffectWithTag(tag) != 0);
	}

	public void setMusicPercent(double percent, int ntag) {
		native_SetMusicPercent(percent, ntag);
	}

	public void setVolume(double dvolume, int ntag) {
		native_SetVolume(dvolume, ntag);
	}
	
	public int replaceEffectsWithTag(XEffect effect, int tag) {
		native_ReplaceEffectsWithTag(effect.mNativeEffect, tag);
		return 0;
	}

	/**
	 * Returns the native count directly, unlike the other list methods.
	 */
	public int getEffectsCount() {
		return native_GetEffectCount();
	}

	public int cleanEffects() {
		native_CleanEffects();
		return 0;
	}

	/**
	 * Does not call release on any XEffect created from this list.
	 */
	public void release() {
		native_DestroyEffectList();
	}
	
	public int processBitmap(Bitmap effected)
	{
		return native_ProcessBitmap1(effected);
	}
	
	public int processBitmap(Bitmap bmp, Bitmap effectBitmap)
	{
		return native_ProcessBitmap2(bmp, effectBitmap);
	}
	
	/**
	 * RGBA uses 4 bytes per pixel, so 640 by 480 needs 1228800 bytes. No size check is made in
	 * Java, and the array native code returns is passed back as is.
	 */
	public byte[] processBitmap(byte[] rgba, int width, int height)
	{
		return native_ProcessBitmap3(rgba, width, height);
	}
    
    /**
     * NV21 uses width times height times 3/2 bytes, so 640 by 480 needs 460800 bytes. No size
     * check is made in Java.
     */
    public byte[] processNv21Bitmap(byte[] nv21, int width, int height)
    {
        return native_ProcessBitmap4(nv21, width, height);
    }
	
    //jni 接口
    private native long native_CreateEffectList();
    private native void native_DestroyEffectList();
	private native int native_AddEffectsInFrontWithTag(long effect, int tag);
	private native int native_AddEffectsInBackWithTag(long effect, int tag);
	private native int native_RemoveEffectsUseTag(int tag);
	private native int native_HaveTheEffectWithTag(int tag);
	private native int native_GetEffectCount();
	private native int native_CleanEffects();
	private native int native_ReplaceEffectsWithTag(long effect, int tag);
	
	private native int native_ProcessBitmap1(Bitmap effected);
	private native int native_ProcessBitmap2(Bitmap bmp, Bitmap effectBitmap);
	private native byte[] native_ProcessBitmap3(byte[] rgba, int width, int height);
    private native byte[] native_ProcessBitmap4(byte[] nv21, int width, int height);
	
	private native void TwirlBitmap(byte[] rgba, int width, int height, Bitmap bmp, Bitmap effectBitmap);
	private native void FrameBitmap(byte[] rgba, int width, int height, Bitmap bmp, Bitmap effectBitmap);
	
	private native void native_SetMusicPercent(double percent, int tag);
	private native void native_SetVolume(double volume, int tag);
	
}
