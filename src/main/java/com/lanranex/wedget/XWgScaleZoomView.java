/*
 * Pinch-to-zoom indicator drawn over a preview surface. A caller feeds touch events to the
 * ScaleGestureDetector returned by getZoomScaleGestureDetector. The inner listener turns the
 * change in finger span into a zoom level between 0 and mMaxZoomValue, stores it, and reports it
 * through OnZoomScaleGestureListener. It also shows this view, which draws two circles sized from
 * that level. A Handler hides the view 500 ms after the last scale event. Gestures are ignored
 * unless setEnableScaleGesture(true) was called, and the circle size needs a surface from
 * setSurfaceView.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;

public class XWgScaleZoomView extends View {

    private static final String TAG = "ZC_JAVA_XWgScaleZoomView";
    private static final boolean DEBUG = true;

    private View mSurfaceView;
    private Context mContext;
    /**
     * Span change from the latest scale event. It is non-zero once a pinch has moved, and is read
     * by isScaleZoom.
     */
    private float mScaleDiffValue;
    /**
     * Pixels of span per zoom step, recomputed at each gesture start.
     */
    private float mScaleStep;
    private int mCurrentZoomValue = 2;
    private int mMaxZoomValue = 3;
    private int mWidth;
    private int mHeight;
    private Paint mLinePaint;
    /**
     * Zoom level captured at gesture start; each onScale adds its steps to this, not to the
     * running value.
     */
    private int mStartScaleValue;

    private ScaleGestureDetector mScaleGestureDetector;
    private boolean mEnableScaleGesture = false;

    private final static int HIDE_ZOOM_VIEW = 1;
    private static final int DELAY_HIDE_ZOOM_VIEW = 500; // ms

    private static final float MIN_RADIUS_RATIO = 5.0f;

    private OnZoomScaleGestureListener mOnZoomScaleGestureListener;

    /**
     * Posted messages run hideZoom on the thread whose Looper this Handler was created on.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_ZOOM_VIEW:
                    hideZoom();
                    break;

                default:
                    break;
            }
        }
        
    };
    
    public XWgScaleZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // init needs mContext for the detector, so it is assigned before the call in every
        // constructor.
        init();
    }

    public XWgScaleZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public XWgScaleZoomView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public void init() {
        // The indicator starts invisible and appears only when showZoom runs.
        hideZoom();
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setARGB(255, 255, 255, 255);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setTextSize(20);

        mScaleGestureDetector = new ScaleGestureDetector(mContext,
                new ZoomScaleGestureListener());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mSurfaceView != null && mEnableScaleGesture) {

            mWidth = mSurfaceView.getWidth();
            mHeight = mSurfaceView.getHeight();

            float width = mWidth;
            float height = mHeight;
            float left = mSurfaceView.getLeft();
            float top = mSurfaceView.getTop();
            // Centre of the surface in parent coordinates. mWidth / 2 is integer division, so odd
            // widths round down.
            float cx = mWidth / 2 + left;
            float cy = mHeight / 2 + top;

            float max2Radius = width;
            if (width > height) {
                max2Radius = height;
            }

            // Inner circle diameter is a fifth of the surface width. For example, a 1080x1920
            // surface gives 216.
            float min2Radius = width / MIN_RADIUS_RATIO;
            canvas.drawCircle(
                    cx,
                    cy,
                    min2Radius / 2,
                    mLinePaint);
            // With a shorter side of 1080, zoom 2 of 3 gives (1080 - 216) * 2/3 = 576. The outer
            // circle radius drawn is then (576 + 216) / 2 = 396.
            float radius = (max2Radius - min2Radius)
                    * ((float) mCurrentZoomValue / mMaxZoomValue);

            Log.i(TAG, "width:" + width + ",height:" + height + ",max2Radius:" + max2Radius
                    + ",min2Radius:" + min2Radius
                    + ",radius:" + radius
                    + ",mCurrentZoomValue:" + mCurrentZoomValue
                    + ",mMaxZoomValue:" + mMaxZoomValue);
            canvas.drawCircle(
                    cx,
                    cy,
                    (radius + min2Radius) / 2,
                    mLinePaint);
        }

        super.onDraw(canvas);

    }

    private void showZoom() {
        setVisibility(View.VISIBLE);
        invalidate();
        // Each call restarts the hide timer, so the indicator stays up while a pinch keeps moving.
        delayedHidieZoom();
    }

    private void delayedHidieZoom() {
        // Dropping any pending hide before posting a new one keeps just one timer alive.
        mHandler.removeMessages(HIDE_ZOOM_VIEW);
        mHandler.sendEmptyMessageDelayed(
                HIDE_ZOOM_VIEW,
                DELAY_HIDE_ZOOM_VIEW);
    }

    private void hideZoom() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Size is re-read in onDraw and onScaleBegin, because it may be zero if the surface is not
     * laid out yet.
     */
    public void setSurfaceView(View view) {
        mSurfaceView = view;
        if (mSurfaceView != null) {
            mWidth = mSurfaceView.getWidth();
            mHeight = mSurfaceView.getHeight();
        }
    }

    public void setMaxZoom(int max) {
        mMaxZoomValue = max;
    }

    public void setZoom(int zoom) {
        mCurrentZoomValue = zoom;
    }

    public void setEnableScaleGesture(boolean enabled) {
        mEnableScaleGesture = enabled;
    }

    public ScaleGestureDetector getZoomScaleGestureDetector() {
        return mScaleGestureDetector;
    }

    class ZoomScaleGestureListener implements
            ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Because onScale returns false, the detector keeps the previous span from the gesture
            // start. So dis is the total span change since onScaleBegin.
            float dis = detector.getCurrentSpan()
                    - detector.getPreviousSpan();

            Log.i(TAG, "[onScale] dis:" + dis);
            mScaleDiffValue = dis;
            // Truncates toward zero. With a 288 px step, dis = 300 gives 1 step and dis = -100
            // gives 0. Starting from 2, that yields zooms 3 and 2.
            int czoom = (int) (dis / mScaleStep);
            int zoom = (mStartScaleValue + czoom);
            Log.i(TAG, "[onScale] zoom " + zoom + ",czoom:" + czoom +
                    ",getScaleFactor:" + detector.getScaleFactor() +
                    ",dis:" + dis +
                    ",mScaleStep:" + mScaleStep);

            // Clamped to 0..mMaxZoomValue before it is stored, shown or reported.
            if (zoom < 0) {
                zoom = 0;
            } else if (zoom > mMaxZoomValue) {
                zoom = mMaxZoomValue;
            }

            setZoom(zoom);
            showZoom();
            if (mOnZoomScaleGestureListener != null) {
                mOnZoomScaleGestureListener.onScael(zoom);
            }

            Log.i(
                    TAG,
                    ",getFocusX:" + detector.getFocusX() +
                            ",getFocusY:" + detector.getFocusY() +
                            ",getCurrentSpan:" + detector.getCurrentSpan() +
                            ",getPreviousSpan:" + detector.getPreviousSpan());
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.i(TAG, "[onScaleBegin]");
            // Returning false makes the detector skip this gesture, so no onScale or onScaleEnd
            // follows.
            if (!mEnableScaleGesture)
                return false;

            mScaleDiffValue = 0;
            if (mSurfaceView != null) {
                mWidth = mSurfaceView.getWidth();
                mHeight = mSurfaceView.getHeight();
            }
            {
                // one zoom step per share of 80% of the shorter preview side
                float max = mWidth;
                if (mWidth > mHeight) {
                    max = mHeight;
                }
                // A 1080x1920 surface with max zoom 3 gives 1080 * 0.8 / 3 = 288 px per step. A
                // full range therefore needs a pinch of 80% of the short side.
                max *= 0.8f;
                mScaleStep = max / mMaxZoomValue;
            }
            mStartScaleValue = mCurrentZoomValue;

            if (mOnZoomScaleGestureListener != null) {
                mOnZoomScaleGestureListener.onScaleBegin();
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.i(TAG, "[onScaleEnd]");
            if (mOnZoomScaleGestureListener != null) {
                // Reports the last clamped zoom stored by onScale, or a value set earlier through
                // setZoom.
                mOnZoomScaleGestureListener.onScaleEnd(mCurrentZoomValue);
            }

        }

    }

    public interface OnZoomScaleGestureListener {

        void onScaleBegin();

        void onScael(int value);

        void onScaleEnd(int value);
    }

    public boolean isScaleZoom() {
        Log.i(TAG, "[isScaleZoom] mScaleDiffValue:" + mScaleDiffValue);
        // True after any pinch movement until cleanScaleZoom or the next gesture start resets it.
        return mScaleDiffValue != 0.0f;
    }

    public void cleanScaleZoom() {
        mScaleDiffValue = 0;
    }

    public void setOnZoomScaleGestureListener(
            OnZoomScaleGestureListener onPrewviewScaleGestureListener) {
        mOnZoomScaleGestureListener = onPrewviewScaleGestureListener;
    }
}
