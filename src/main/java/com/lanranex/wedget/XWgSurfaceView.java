/*
 * Builds the camera preview screen as a RelativeLayout: one preview frame with overlays for guide
 * lines, zoom, balance and focus stacked above it. The four-argument constructor picks the
 * displayed surface: an XGLLayer when filtering, otherwise the CamLayer. The chosen surface is
 * held in mSurfaceView and handed to overlays when they need its size. Setters for mode, size,
 * zoom, guide lines and balance forward to the matching child, then re-layout the children so
 * overlays follow the new preview rectangle.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import effect.CamLayer;
import effect.EffectType;
import effect.XGLLayer;

public class XWgSurfaceView extends RelativeLayout {

    private static final String TAG = "ZC_JAVA_XWgSurfaceView";
    private static final boolean DEBUG = true;

    private Context mContext;
    private XWgGuideLineView mWGGuideLineView = null;
    private XWgScaleZoomView mXWgScaleZoomView = null;
    private XWgBalanceView mXWgBalanceView = null;
    private XWgFocusView mXWgFocusView = null;
    /**
     * The view actually shown inside the preview frame, either mGLLayer or mCamLayer.
     */
    private View mSurfaceView = null;
    private XGLLayer mGLLayer = null;
    private CamLayer mCamLayer = null;
    private XWgPreviewFrameLayout mPreviewFrameLayout;
    private boolean mIsShowGuileLine = false;

    public XWgSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public XWgSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public XWgSurfaceView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Only this constructor creates the preview frame and camera layers. The other constructors
     * leave mPreviewFrameLayout, mCamLayer and mSurfaceView null and add only the overlays.
     */
    public XWgSurfaceView(Context context, int width, int height, boolean isFilterSDK) {
        super(context);
        mContext = context;
        init(width, height, isFilterSDK);
    }

    public void init(int width, int height, boolean isFilterSDK) {
        mPreviewFrameLayout = new XWgPreviewFrameLayout(mContext);
        mCamLayer = new CamLayer(mContext);
        if (isFilterSDK) {
            mGLLayer = new XGLLayer(mContext, width, height);
            mPreviewFrameLayout.setSurfaceView(mGLLayer);
            mPreviewFrameLayout.addView(mGLLayer);

            // In filter mode the camera layer still joins the hierarchy, but at 1x1 pixel, while
            // the GL layer is the visible preview.
            ViewGroup.LayoutParams camLayerParams = new ViewGroup.LayoutParams(1, 1);
            this.addView(mCamLayer, camLayerParams);
            mSurfaceView = mGLLayer;

        } else {
            mPreviewFrameLayout.setSurfaceView(mCamLayer);
            mPreviewFrameLayout.addView(mCamLayer);
            mSurfaceView = mCamLayer;
        }

        this.addView(mPreviewFrameLayout);
        // Overlays are added after the preview frame, so RelativeLayout draws them on top of it.
        init();
    }

    public void init() {

        mWGGuideLineView = new XWgGuideLineView(mContext);
        // Child order sets drawing order: guide lines, then zoom, balance and focus, each above
        // the previous.
        this.addView(mWGGuideLineView);

        mXWgScaleZoomView = new XWgScaleZoomView(mContext);
        this.addView(mXWgScaleZoomView);

        mXWgBalanceView = new XWgBalanceView(mContext);
        this.addView(mXWgBalanceView);

        mXWgFocusView = new XWgFocusView(mContext);
        this.addView(mXWgFocusView);
    }

    public View getSurfaceView() {
        return mSurfaceView;
    }

    public XGLLayer getGLLayer() {
        return mGLLayer;
    }

    public CamLayer getCamLayer() {
        return mCamLayer;
    }

    public void changeGliderLine(boolean isShow) {
        // Without a guide line view, the flag is not changed either.
        if (mWGGuideLineView == null)
            return;
        mIsShowGuileLine = isShow;
        showGliderLine(mIsShowGuileLine);
    }

    public boolean isShowGliderLine() {
        return mIsShowGuileLine;
    }

    private void showGliderLine(boolean isShow) {
        if (mWGGuideLineView != null) {
            // The surface is passed on every toggle, so the guide lines use the current preview
            // view.
            mWGGuideLineView.setSurfaceView(mSurfaceView);
            mWGGuideLineView.changeGuildeLines(isShow);
        }
        requestLayoutAll();
    }

    /*
     * Updates the zoom indicator with the maximum and current zoom values.
     */
    public void changeZoom(int maxValue, int curentValue) {
        if (mXWgScaleZoomView != null) {
            // The zoom overlay is given the surface here because it sizes its circles from it.
            mXWgScaleZoomView.setSurfaceView(mSurfaceView);
            mXWgScaleZoomView.setMaxZoom(maxValue);
            mXWgScaleZoomView.setZoom(curentValue);
        }
    }
    
    public void setCurrentZoom(int zoomValue) {
        if (mXWgScaleZoomView != null) {
            mXWgScaleZoomView.setZoom(zoomValue);
        }
    }

    public XWgScaleZoomView getXWgScaleZoomView() {
        return mXWgScaleZoomView;
    }

    public void enableBalanceView(boolean enable) {
        if (mXWgBalanceView != null) {
            // Turning balance on also switches the guide lines to balance mode. Turning it off
            // clears the surface reference, stops the view and returns the guide lines to no mode.
            if (enable) {
                mXWgBalanceView.setSurfaceView(mSurfaceView);
                mXWgBalanceView.start();
                mWGGuideLineView.setMode(XWgGuideLineView.MODE_BALANCE);
            } else {
                mXWgBalanceView.setSurfaceView(null);
                mXWgBalanceView.stop();
                mWGGuideLineView.setMode(XWgGuideLineView.MODE_NONE);
            }
        }
        requestLayoutAll();
    }

    public boolean isEnableBalanView() {
        return mXWgBalanceView.isEnableBalance();
    }

    public void setXSurfaceSizeChange(XWgPreviewFrameLayout.onSizeChangedListener listener) {
        if (mPreviewFrameLayout != null) {
            // The listener receives the preview rectangle on every layout pass of the preview
            // frame.
            mPreviewFrameLayout.setOnSizeChangedListener(listener);
        }
    }

    public void setSurfaceViewMode(EffectType.PreviewMode mode) {
        mPreviewFrameLayout.setPreivewMode(mode);
        requestLayoutAll();
    }

    public EffectType.PreviewMode getSurfaceViewMode() {
        return mPreviewFrameLayout.getPreviewMode();
    }

    public void setSurfaceViewSize(int outputWidth, int outputHeight) {
        Log.i(TAG, "[setSurfaceViewSize] width:" + outputWidth
                + ",height:" + outputHeight);
        // Ratio is width over height; 1920x1080 gives about 1.778. A negative size makes
        // setAspectRation throw IllegalArgumentException.
        double ration = (double) outputWidth / outputHeight;
        mPreviewFrameLayout.setAspectRation(ration);
        requestLayoutAll();
    }

    /**
     * Layout is requested on the frame and on the guide, zoom and balance overlays together, so
     * those overlays re-read the preview size.
     */
    private void requestLayoutAll() {
        if (mPreviewFrameLayout != null) {
            mPreviewFrameLayout.requestLayout();
        }
        if (mWGGuideLineView != null)
            mWGGuideLineView.requestLayout();

        if (mXWgScaleZoomView != null)
            mXWgScaleZoomView.requestLayout();

        if (mXWgBalanceView != null)
            mXWgBalanceView.requestLayout();
    }

    public XWgFocusView getXWgFocusView() {
        return mXWgFocusView;
    }

    /**
     * Only the balance view has a release step here.
     */
    public void release() {
        if (mXWgBalanceView != null) {
            mXWgBalanceView.release();
        }
    }

}
