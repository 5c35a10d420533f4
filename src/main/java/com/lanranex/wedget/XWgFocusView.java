/*
 * Shows a tap-to-focus square that shrinks toward the touch point, takes a colour from the focus
 * result, then hides after a delay. Callers get the FocusListener from getListener, call
 * onFocusStart with the touch, then call onFocusSuccess or onFocusFailed. All timing goes through
 * one Handler, bound to the thread that runs init. It reposts the shrink Runnable every 3 ms, and
 * it delivers a HIDE_VIEW message 400 ms after the shrink or the result, whichever finishes last.
 * isShrinking is shared between these two paths so that only one of them schedules the hide.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class XWgFocusView extends View {

	private static final String TAG = "ZC_JAVA_XWgFocusView";
	private static final boolean DEBUG = true;
	
	private FocusListener mFocusListener;
	
	/**
	 * Every shrink step and hide message goes through this Handler, which lets onFocusStart cancel
	 * leftovers from an earlier tap.
	 */
	private Handler mHandler;
	private Runnable mRunnable;
	
	private final static int HIDE_VIEW = 1;
	private final static int HIDE_DELAY_IN_MILLI = 400;
	
	private final static int DELAY_IN_MILLI = 3;
	/**
	 * The square starts 160 px wide.
	 */
	private final static int RECT_HALF_WIDTH = 80;
	
	/**
	 * The shrink stops once the width is 80 or less.
	 */
	private final static int RECT_WIDTH_MIN = 80;
	private final static int RECT_SHRINK_STEP = 2;
	
	private Paint mLinePaint = null;
	private Rect mRect;
	
	private boolean isShowRect = true;
	private boolean isShrinking = false;
	
	public XWgFocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public XWgFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XWgFocusView(Context context) {
		super(context);
		init();
	}

	public void init() {
		mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true); // 设置抗锯齿，抗锯齿是指 启用消除混叠的图形渲染方法
        mLinePaint.setColor(Color.GREEN); 
        mLinePaint.setStrokeWidth(2); 
        mLinePaint.setStyle(Style.STROKE);
        mFocusListener = new MyFocusListener();
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HIDE_VIEW:
					hide();
					break;
				default:
					break;
				}
			}
         };
         
         // Each run shrinks the square one step and reposts itself until the width reaches 80; it
         // then clears isShrinking and schedules the hide.
         mRunnable = new Runnable() {
			
			@Override
			public void run() {
				doShrink();
				if (mRect != null && (mRect.width() > RECT_WIDTH_MIN)) {
					mHandler.postDelayed(mRunnable, DELAY_IN_MILLI);
				} else {
					isShrinking = false;
					mHandler.sendEmptyMessageDelayed(HIDE_VIEW, HIDE_DELAY_IN_MILLI);
				}
			}
		};
	}
	
	public FocusListener getListener() {
		return this.mFocusListener;
	}
	
	private void show() {
		isShowRect = true;
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mRect != null) {
			// inset mutates the stored rect, so every redraw also shrinks it by 2 px in width and
			// height, on top of doShrink's steps.
			mRect.inset(1, 1);
			canvas.drawRect(mRect, mLinePaint);
		}
		super.onDraw(canvas);
	}
	
	/**
	 * Each call takes 4 px off the width and the height. Without draws in between, 160 px reaches
	 * 80 after 20 calls; each draw makes this sooner.
	 */
	public void doShrink() {
		if (mRect != null) {
			mRect.left += RECT_SHRINK_STEP;
			mRect.top += RECT_SHRINK_STEP;
			mRect.right -= RECT_SHRINK_STEP;
			mRect.bottom -= RECT_SHRINK_STEP;
			invalidate();
		}
	}
	
	/**
	 * While the shrink is still running, the Runnable's end schedules the hide instead, so a
	 * result that arrives early keeps its colour until the shrink ends.
	 */
	public void hideShrink() {
		isShowRect = false;
		if (!isShrinking) {
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW, HIDE_DELAY_IN_MILLI);
		}
	}
	
	public static interface FocusListener {
		public void onFocusStart(MotionEvent event);
		public void onFocusSuccess();
		public void onFocusFailed();
	}
	
	private class MyFocusListener implements FocusListener {

		@Override
		public void onFocusStart(MotionEvent event) {
			if (DEBUG) {
				Log.i(TAG, "[onFocusStart]");
			}
			// The touch arrives in the coordinates of the surface view that holds this one, so
			// this view's left/top are taken off to draw the square under the finger.
			int x = (int)event.getX() - getLeft();
			int y = (int)event.getY() - getTop();
			// Example: a touch at (500,300) with this view at left 100, top 0 gives x=400 and the
			// rect (320,220,480,380).
			int left = x - RECT_HALF_WIDTH;
			int top = y - RECT_HALF_WIDTH;
			int right = x + RECT_HALF_WIDTH;
			int bottom = y + RECT_HALF_WIDTH;
			mRect = new Rect(left, top, right, bottom);
			// Cancelling pending steps and hides keeps two shrink loops from running at once and
			// stops an earlier hide from hiding the new square.
			mHandler.removeCallbacks(mRunnable);
			mHandler.removeMessages(HIDE_VIEW);
			isShrinking = true;
			show();
			// Resets to green, because a previous failure leaves the paint red.
			mLinePaint.setColor(Color.GREEN);
			mHandler.post(mRunnable);
		}

		@Override
		public void onFocusSuccess() {
			if (DEBUG) {
				Log.i(TAG, "[onFocusSuccess]");
			}
			mLinePaint.setColor(Color.GREEN);
			hideShrink();
		}

		@Override
		public void onFocusFailed() {
			if (DEBUG) {
				Log.i(TAG, "[onFocusFailed]");
			}
			mLinePaint.setColor(Color.RED);
			hideShrink();
		}
	}
}
