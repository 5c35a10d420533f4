package enginestub;

import android.graphics.Bitmap;

import effect.XEffects;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for one native effect of XEffects.XEffect: creating records it and fills mNativeEffect,
 * and each setter stores its values on it.
 */
@Implements(value = XEffects.XEffect.class, isInAndroidSdk = false)
public class ShadowXEffect {
    @RealObject
    private XEffects.XEffect realEffect;

    @Implementation
    protected long native_CreateEffect(int type) {
        return create(type, null);
    }

    @Implementation
    protected long native_CreateEffectWithFile(String fileName) {
        try {
            return native_CreateEffectWithCfg(new String(Files.readAllBytes(Paths.get(fileName))));
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected long native_CreateEffectWithCfg(String cfg) {
        return cfg == null ? 0 : create(-1, cfg);
    }

    private long create(int type, String cfg) {
        long handle = NativeEngine.newHandle();
        NativeEngine.EFFECTS.put(handle, new NativeEngine.Effect(type, cfg));
        realEffect.mNativeEffect = handle;
        return handle;
    }

    /** A failed creation leaves no effect: its setters then change nothing. */
    private NativeEngine.Effect effect() {
        return NativeEngine.EFFECTS.getOrDefault(realEffect.mNativeEffect, new NativeEngine.Effect(-1, null));
    }

    @Implementation
    protected void native_DestroyEffect() {
        NativeEngine.EFFECTS.remove(realEffect.mNativeEffect);
        realEffect.mNativeEffect = 0;
    }

    @Implementation
    protected void native_SetEffectTag(int tag) {
        effect().tag = tag;
    }

    @Implementation
    protected void native_SetEffectColor(int r, int g, int b) {
        effect().color = new int[] {r, g, b};
    }

    @Implementation
    protected void native_SetEffectBWv(int nBw) {
        effect().bw = nBw;
    }

    @Implementation
    protected void native_SetEffectLumAndCon(int nLum, double nCon) {
        effect().lum = nLum;
        effect().con = nCon;
    }

    @Implementation
    protected void native_SetEffectFrame(Bitmap frame) {
        effect().frame = frame;
    }

    @Implementation
    protected void native_SetEffectFactor(double nfactor) {
        effect().factor = nfactor;
    }

    @Implementation
    protected void native_SetEffectMosaic(int nMosaic) {
        effect().mosaic = nMosaic;
    }

    @Implementation
    protected void native_SetProcessRect(int left, int top, int width, int height) {
        effect().processRect = new int[] {left, top, width, height};
    }

    @Implementation
    protected void native_SetTableRect(int left, int top, int width, int height) {
        effect().tableRect = new int[] {left, top, width, height};
    }

    @Implementation
    protected void native_SetMusicParam(String fmusic, int channels, int samplerate, int bitspersample,
            double percent) {
        effect().music = fmusic;
        effect().audioParams = new int[] {channels, samplerate, bitspersample};
        effect().percent = percent;
    }

    @Implementation
    protected void native_SetAInflexionParam(int channels, int samplerate, int bitspersample) {
        effect().audioParams = new int[] {channels, samplerate, bitspersample};
    }
}
