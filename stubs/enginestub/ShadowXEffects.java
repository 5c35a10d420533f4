package enginestub;

import android.graphics.Bitmap;

import effect.XEffects;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native effect list of XEffects: its effects in order, found by their own tags.
 * Of all effects it draws only mosaic.
 */
@Implements(value = XEffects.class, isInAndroidSdk = false)
public class ShadowXEffects {
    @RealObject
    private XEffects realEffects;

    private final List<Long> mEffects = new ArrayList<>();

    @Implementation
    protected synchronized long native_CreateEffectList() {
        realEffects.mNativeEffectList = NativeEngine.newHandle();
        return realEffects.mNativeEffectList;
    }

    @Implementation
    protected synchronized void native_DestroyEffectList() {
        mEffects.clear();
        realEffects.mNativeEffectList = 0;
    }

    @Implementation
    protected synchronized int native_AddEffectsInFrontWithTag(long effect, int tag) {
        if (effect == 0) {
            return -1; // no effect was created
        }
        int index = 0;
        for (int i = 0; i < mEffects.size(); i++) {
            if (tag != -1 && tagOf(mEffects.get(i)) == tag) {
                index = i;
                break;
            }
        }
        mEffects.add(index, effect);
        return 0;
    }

    @Implementation
    protected synchronized int native_AddEffectsInBackWithTag(long effect, int tag) {
        if (effect == 0) {
            return -1; // no effect was created
        }
        int index = mEffects.size();
        for (int i = mEffects.size() - 1; i >= 0; i--) {
            if (tag != -1 && tagOf(mEffects.get(i)) == tag) {
                index = i + 1;
                break;
            }
        }
        mEffects.add(index, effect);
        return 0;
    }

    @Implementation
    protected synchronized int native_RemoveEffectsUseTag(int tag) {
        mEffects.removeIf(effect -> tagOf(effect) == tag);
        return 0;
    }

    @Implementation
    protected synchronized int native_HaveTheEffectWithTag(int tag) {
        return mEffects.stream().anyMatch(effect -> tagOf(effect) == tag) ? 1 : 0;
    }

    @Implementation
    protected synchronized int native_GetEffectCount() {
        return mEffects.size();
    }

    @Implementation
    protected synchronized int native_CleanEffects() {
        mEffects.clear();
        return 0;
    }

    @Implementation
    protected synchronized int native_ReplaceEffectsWithTag(long effect, int tag) {
        if (effect == 0) {
            return -1; // no effect was created
        }
        for (int i = 0; i < mEffects.size(); i++) {
            if (tagOf(mEffects.get(i)) == tag) {
                mEffects.set(i, effect);
                return 0;
            }
        }
        return -1;
    }

    @Implementation
    protected int native_ProcessBitmap1(Bitmap effected) {
        return native_ProcessBitmap2(effected, effected);
    }

    @Implementation
    protected int native_ProcessBitmap2(Bitmap bmp, Bitmap effectBitmap) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        process(pixels, width, height);
        effectBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return 0;
    }

    @Implementation
    protected byte[] native_ProcessBitmap3(byte[] rgba, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            for (int c = 0; c < 4; c++) {
                pixels[i] |= (rgba[i * 4 + c] & 0xff) << (24 - 8 * c);
            }
        }
        process(pixels, width, height);
        byte[] out = new byte[rgba.length];
        for (int i = 0; i < pixels.length; i++) {
            for (int c = 0; c < 4; c++) {
                out[i * 4 + c] = (byte) (pixels[i] >>> (24 - 8 * c));
            }
        }
        return out;
    }

    /** Mosaic on the luma plane; the chroma bytes are copied as they are. */
    @Implementation
    protected byte[] native_ProcessBitmap4(byte[] nv21, int width, int height) {
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = nv21[i] & 0xff;
        }
        process(luma, width, height);
        byte[] out = nv21.clone();
        for (int i = 0; i < luma.length; i++) {
            out[i] = (byte) luma[i];
        }
        return out;
    }

    /**
     * Both bitmaps are left as they are, unlike the engine, which draws a twirl effect.
     */
    @Implementation
    protected void TwirlBitmap(byte[] rgba, int width, int height, Bitmap bmp, Bitmap effectBitmap) {
    }

    /**
     * Both bitmaps are left as they are, unlike the engine, which draws a frame effect.
     */
    @Implementation
    protected void FrameBitmap(byte[] rgba, int width, int height, Bitmap bmp, Bitmap effectBitmap) {
    }

    @Implementation
    protected synchronized void native_SetMusicPercent(double percent, int tag) {
        for (long effect : mEffects) {
            if (tagOf(effect) == tag) {
                NativeEngine.EFFECTS.get(effect).percent = percent;
            }
        }
    }

    @Implementation
    protected synchronized void native_SetVolume(double volume, int tag) {
        for (long effect : mEffects) {
            if (tagOf(effect) == tag) {
                NativeEngine.EFFECTS.get(effect).volume = volume;
            }
        }
    }

    private static int tagOf(long effect) {
        NativeEngine.Effect state = NativeEngine.EFFECTS.get(effect);
        return state == null ? -1 : state.tag;
    }

    /** Each n x n block inside a mosaic effect's process rect becomes its average colour. */
    private synchronized void process(int[] pixels, int width, int height) {
        for (long handle : mEffects) {
            NativeEngine.Effect effect = NativeEngine.EFFECTS.get(handle);
            if (effect == null || effect.mosaic <= 0 || effect.processRect == null) {
                continue;
            }
            int n = effect.mosaic;
            int left = Math.max(0, effect.processRect[0]);
            int top = Math.max(0, effect.processRect[1]);
            int right = Math.min(width, effect.processRect[0] + effect.processRect[2]);
            int bottom = Math.min(height, effect.processRect[1] + effect.processRect[3]);
            for (int by = top; by < bottom; by += n) {
                for (int bx = left; bx < right; bx += n) {
                    int ex = Math.min(bx + n, right);
                    int ey = Math.min(by + n, bottom);
                    long[] sum = new long[4];
                    for (int y = by; y < ey; y++) {
                        for (int x = bx; x < ex; x++) {
                            for (int c = 0; c < 4; c++) {
                                sum[c] += (pixels[y * width + x] >>> (8 * c)) & 0xff;
                            }
                        }
                    }
                    int count = (ex - bx) * (ey - by);
                    int average = 0;
                    for (int c = 0; c < 4; c++) {
                        average |= (int) (sum[c] / count) << (8 * c);
                    }
                    for (int y = by; y < ey; y++) {
                        for (int x = bx; x < ex; x++) {
                            pixels[y * width + x] = average;
                        }
                    }
                }
            }
        }
    }
}
