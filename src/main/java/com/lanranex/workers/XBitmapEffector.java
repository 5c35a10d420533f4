/*
 * Applies a configured effect to a bitmap, either on one bitmap or from a source into a
 * destination. Colour and mosaic values set beforehand are kept in fields. Each processBitmap call
 * records the bitmap size, clamps the colour, builds a new XEffects from the EffectBean through
 * EffectUtils, applies it and releases it.
 */
package com.lanranex.workers;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.EffectBean;
import com.lanranex.utils.EffectUtils;

import effect.XEffects;

public class XBitmapEffector {
    /**
     * Overwritten by every switchEffect call, so after processBitmap returns it holds the effects
     * object that was just released.
     */
    private XEffects effects;
    private int red;
    private int green;
    private int blue;
    private int mosaicX;
    private int mosaicY;
    private int mosaicWidth;
    private int mosaicHeight;

    private int bitmapWidth;
    private int bitmapHeight;

    public void setColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public void setMosaicRect(int x, int y, int width, int height) {
        this.mosaicX = x;
        this.mosaicY = y;
        this.mosaicWidth = width;
        this.mosaicHeight = height;

    }

    public void processBitmap(Bitmap bitmap, EffectBean effectBean) {

        // Must run before switchEffect, which reads the bitmap width and height stored here.
        normalizeParams(bitmap);
        XEffects effects = switchEffect(effectBean);
        effects.processBitmap(bitmap);
        effects.release();

    }

    public void processBitmap(Bitmap srcBitmap, Bitmap dstBitmap, EffectBean effectBean) {

        // The size is taken from srcBitmap only; dstBitmap is not measured.
        normalizeParams(srcBitmap);
        XEffects effects = switchEffect(effectBean);
        effects.processBitmap(srcBitmap,dstBitmap);
        effects.release();

    }


    /**
     * Clamps each channel into 0..255 and writes it back to the field, so later calls see the
     * clamped values. For example, red 300 becomes 255 and -5 becomes 0.
     */
    private void normalizeParams(Bitmap bitmap) {
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        if (red < 0) {
            red = 0;
        }
        if (red > 255) {
            red = 255;
        }

        if (green < 0) {
            green = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (blue > 255) {
            blue = 255;
        }

    }

    private XEffects switchEffect(EffectBean effectBean) {
        effects = new XEffects();
        EffectUtils effectUtils = new EffectUtils(ContextHolder.getContext());
        // Converts x, y, width and height into left, top, right and bottom. For example, x 10, y
        // 20, width 100 and height 50 give Rect(10, 20, 110, 70).
        Rect rect = new Rect(mosaicX, mosaicY, mosaicX + mosaicWidth, mosaicY + mosaicHeight);
        effectUtils.changeEffectdWithEffectBean(effects, effectBean, bitmapWidth, bitmapHeight, 10, rect);
        return effects;
    }

    public void release() {

    }
}
