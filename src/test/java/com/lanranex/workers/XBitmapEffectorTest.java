/*
 * Applies the mosaic effect, looked up by name in the effect XML, to a 16x16 gradient. It checks
 * that only the 8x8 rectangle set on the effector changes, collapsing to one colour. The check
 * covers both the in-place form and the source-to-destination form.
 */
package com.lanranex.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.EffectBean;
import com.lanranex.utils.EffectUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XBitmapEffectorTest {
    private static final int SIZE = 16;

    @Test
    public void appliesAMosaicInsideItsRect() {
        Context context = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(context);
        EffectUtils utils = new EffectUtils(context);
        utils.parseXml("effects/effects.xml");
        EffectBean mosaic = utils.getEffectBean(utils.getEffects(EffectBean.TYPE_EFFECTS_VIDEO), "mosaic");
        XBitmapEffector effector = new XBitmapEffector();
        // Left, top, right and bottom of the region to pixelate; every pixel outside it must stay
        // untouched.
        effector.setMosaicRect(0, 0, 8, 8);

        Bitmap bitmap = gradient();
        effector.processBitmap(bitmap, mosaic);
        int[] original = pixels(gradient());
        int[] processed = pixels(bitmap);
        // The gradient's top-left pixel is black, so a changed value shows the effect ran.
        assertNotEquals(original[0], processed[0]);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int i = y * SIZE + x;
                if (x < 8 && y < 8) {
                    // The whole 8x8 rectangle becomes a single block of one colour.
                    assertEquals(processed[0], processed[i]);
                } else {
                    assertEquals(original[i], processed[i]);
                }
            }
        }

        Bitmap src = gradient();
        Bitmap dst = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // The two-bitmap form must leave the source as it was and write the same result into the
        // destination.
        effector.processBitmap(src, dst, mosaic);
        assertArrayEquals(original, pixels(src));
        assertArrayEquals(processed, pixels(dst));
    }

    private static Bitmap gradient() {
        int[] colors = new int[SIZE * SIZE];
        for (int i = 0; i < colors.length; i++) {
            // Red grows with x and green with y in steps of 16. Pixel (3, 2) has index 35, red 48
            // and green 32, giving 0xff302000.
            colors[i] = 0xff000000 | (i % SIZE * 16) << 16 | (i / SIZE * 16) << 8;
        }
        // Bitmaps built from a colour array are immutable, so a mutable copy is returned for
        // in-place processing.
        return Bitmap.createBitmap(colors, SIZE, SIZE, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[SIZE * SIZE];
        bitmap.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        return pixels;
    }
}
