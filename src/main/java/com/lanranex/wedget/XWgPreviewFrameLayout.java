/*
 * Lays out one preview view inside this frame, scaled to a width-to-height ratio and centred. The
 * owner registers the child with setSurfaceView (and adds it as a view), then sets the ratio and
 * the preview mode. Each layout pass derives the child's size from the frame size, its padding,
 * the ratio and the mode, then places the child. The same rectangle is then reported to an
 * optional listener.
 */
package com.lanranex.wedget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import effect.EffectType;
import effect.XEffectJniUtils;

public class XWgPreviewFrameLayout extends ViewGroup {

    private static final String TAG = "ZC_JAVA_XPreviewFrameLayout";
    private static final boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
    private static final int MIN_HORIZONTAL_MARGIN = 10;

    /**
     * The one child this layout sizes; onLayout does nothing until it is set.
     */
    private View mFrameView;
    /**
     * Preview width divided by height; 0.75 gives a 3:4 shape until setAspectRation changes it.
     */
    private double mAspectRation = 0.75;
    private onSizeChangedListener mSizeListener;
    private final DisplayMetrics mMetrics = new DisplayMetrics();
    private boolean isShow = true;
    private EffectType.PreviewMode mPreviewMode = EffectType.PreviewMode.V_SHOW_MODLE_16P9;

    public XWgPreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWgPreviewFrameLayout(Context context) {
        super(context);
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException; it fills mMetrics
     * with the default display's metrics.
     */
    public void init(Context context) {
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(mMetrics);
    }

    public void setSurfaceView(View preview) {
        mFrameView = preview;
    }

    public void setOnSizeChangedListener(onSizeChangedListener listener) {
        mSizeListener = listener;
    }

    public void setPreivewMode(EffectType.PreviewMode mode) {
        mPreviewMode = mode;
        Log.i(TAG, "[setPreivewMode] mPreviewMode:" + mPreviewMode.name());
    }

    public EffectType.PreviewMode getPreviewMode() {
        return mPreviewMode;
    }

    /**
     * A ratio of zero or less throws IllegalArgumentException. Layout is requested only when the
     * value changes, so setting the same ratio twice costs nothing.
     */
    public void setAspectRation(double ration) {
        Log.i(TAG, "[setAspectRation] ration:" + ration);
        if (ration <= 0.0) {
            throw new IllegalArgumentException();
        }
        if (mAspectRation != ration) {
            mAspectRation = ration;
            requestLayout();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (DEBUG) {
            Log.i(TAG, "[setVisibility] visibility:" + visibility);
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (DEBUG) {
            Log.i(TAG, "src[onLayout] l:" + l + ",t:" + t + ",r:" + r + ",b:" + b
                    + ",mPreviewMode:" + mPreviewMode.name());
        }

        if (mFrameView == null)
            return;

        int frameWidth = getWidth();
        int frameHeight = getHeight();
        View preview = mFrameView;
        // When hidden, the child is measured and laid out at zero size instead of being removed.
        if (!isShow) {
            preview.measure(
                    MeasureSpec.makeMeasureSpec(
                            0,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            0,
                            MeasureSpec.EXACTLY));
            preview.layout(
                    0,
                    0,
                    0,
                    0);
            return;
        }

        int horizontalPadding = preview.getPaddingLeft()
                + preview.getPaddingRight();
        int verticalPadding = preview.getPaddingTop()
                + preview.getPaddingBottom();
        int previewWidth = frameWidth - horizontalPadding;
        int previewHeight = frameHeight - verticalPadding;

        if (DEBUG) {
            Log.i(TAG, "src[onLayout] frameWidth:" + frameWidth
                    + ",frameHeight:" + frameHeight
                    + ",horizontalPadding:" + horizontalPadding
                    + ",verticalPadding:" + verticalPadding);
        }

        // 16:9 mode fits the preview inside the frame; other modes fill the frame
        if (mPreviewMode == EffectType.PreviewMode.V_SHOW_MODLE_16P9) {
            // Fit: frame 1000x600 with no padding and ratio 0.75; 1000 > 450, so the width becomes
            // 450 and the height stays 600.
            if (previewWidth > previewHeight * mAspectRation) {
                previewWidth = (int) (previewHeight * mAspectRation + .5);
            } else {
                previewHeight = (int) (previewWidth / mAspectRation + .5);
            }

        } else {
            // Fill: the same 1000x600 frame gives 1000 >= 450, so the height becomes (int)(1333.33
            // + .5) = 1333. The child then overflows the frame vertically.
            if (previewWidth < previewHeight * mAspectRation) {
                previewWidth = (int) (previewHeight * mAspectRation + .5);
            } else {
                previewHeight = (int) (previewWidth / mAspectRation + .5);
            }
        }

        frameWidth = previewWidth + horizontalPadding;
        frameHeight = previewHeight + verticalPadding;

        // Centring offsets. In the fill example vSpace = (600 - 1333) / 2 = -366, so the child
        // starts above the frame. Integer division drops any odd pixel.
        int hSpace = (r - l - frameWidth) / 2;
        int vSpace = (b - t - frameHeight) / 2;
        if (DEBUG) {
            Log.i(TAG, "dest[onLayout] previewWidth:" + previewWidth
                    + ",previewHeight:" + previewHeight + ",frameWidth:" + frameWidth
                    + ",frameHeight:" + frameHeight
                    + ",hSpace:" + hSpace + ",vSpace:" + vSpace);
        }

        preview.measure(
                MeasureSpec.makeMeasureSpec(
                        frameWidth,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        frameHeight,
                        MeasureSpec.EXACTLY));
        // The child is placed in this frame's own coordinates.
        preview.layout(
                hSpace,
                vSpace,
                r - l - hSpace,
                b - t - vSpace);

        if (DEBUG) {
            Log.i(TAG, "dest[onLayout] l:" + hSpace + ",t:" + vSpace + ",r:"
                    + (r - l - hSpace) + ",b:"
                    + (b - t - vSpace));
        }

        // The listener gets exactly the rectangle given to the child, in this frame's coordinates,
        // on every layout pass that reaches this point.
        if (mSizeListener != null) {
            mSizeListener.onSizeChanged(
                    hSpace,
                    vSpace,
                    r - l - hSpace,
                    b - t - vSpace);
        }
    }

    public interface onSizeChangedListener {

        void onSizeChanged(int left, int top, int right, int bottom);
    }

}
