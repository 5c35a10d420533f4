/*
 * Draws a rule-of-thirds grid over a surface view, placed at its left/top offset and divided into
 * thirds of its width and height. The outer third of every grid line is always drawn. When the
 * mode is not MODE_NONE, one pair of centre segments is left out: the horizontal pair when the
 * surface is wider than tall, otherwise the vertical pair. setMode and setSurfaceView only store
 * their values, and the next draw uses them.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class XWgGuideLineView extends View {
	private static final String TAG = "ZC_WGGuideLineView";
	private static final boolean DEBUG = true;
	private static final int MIN_RATIO = 3;

	private Paint mLinePaint = null;
	private View mSurfaceView = null;

	public static final int MODE_NONE = 0;
	public static final int MODE_BALANCE = 2;

	private int mMode = MODE_NONE;

	public XWgGuideLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public XWgGuideLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XWgGuideLineView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setARGB(255, 255, 255, 255);
		mLinePaint.setStrokeWidth(1);
		mLinePaint.setStyle(Style.STROKE);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (mSurfaceView != null) {
			int left = mSurfaceView.getLeft();
			int top = mSurfaceView.getTop();
			int swidth = mSurfaceView.getWidth();
			int sheight = mSurfaceView.getHeight();

			if (DEBUG) {
				Log.i(TAG, "[onDraw] left:" + left + ",top:" + top + ",swidth:"
						+ swidth + ",sheight:" + sheight);
			}

			// Integer division: width 1000 gives 333, so the lines fall at 333 and 666 and the
			// right segments end at 999.
			int width_ration = swidth / 3;
			int height_ration = sheight / 3;
			int loop_count = 0;

			// Draws the left and right thirds of both horizontal lines; odd counts jump two thirds
			// right, even counts go back to the left edge of the next line. For 900x600 at (0,0):
			// y=200 and y=400, each from x 0 to 300 and from 600 to 900.
			int start_x = left;
			int start_y = top + height_ration;
			int stop_x = left + width_ration;
			int stop_y = start_y;
			while (loop_count < 4) {
				canvas.drawLine(start_x, start_y, stop_x, stop_y, mLinePaint);
				loop_count++;
				if ((loop_count % 2) == 1) {
					start_x += width_ration * 2;
					stop_x = start_x + width_ration;
				} else {
					start_x = left;
					start_y += height_ration;
					stop_x = left + width_ration;
					stop_y = start_y;
				}
			}
			loop_count = 0;
			// Draws the top and bottom thirds of both vertical lines in the same way; for 900x600
			// that is x=300 and x=600, each from y 0 to 200 and from 400 to 600.
			start_x = left + width_ration;
			start_y = top;
			stop_x = start_x;
			stop_y = start_y + height_ration;
			while (loop_count < 4) {
				canvas.drawLine(start_x, start_y, stop_x, stop_y, mLinePaint);
				loop_count++;
				if ((loop_count % 2) == 1) {
					start_y += height_ration * 2;
					stop_y = start_y + height_ration;
				} else {
					start_x += width_ration;
					start_y = top;
					stop_x = start_x;
					stop_y = start_y + height_ration;
				}
			}

			// The centre horizontal segments (x 300 to 600 at y=200 and y=400 in the example) are
			// skipped only when the surface is wider than tall and a mode is set.
			if (swidth > sheight && mMode != MODE_NONE) {
			} else {
				loop_count = 0;
				start_x = left + width_ration;
				start_y = top + height_ration;
				stop_x = start_x + width_ration;
				stop_y = start_y;

				while (loop_count < 2) {
					canvas.drawLine(start_x, start_y, stop_x, stop_y, mLinePaint);
					start_y += height_ration;
					stop_y = start_y;
					loop_count++;
				}
			}

			// The centre vertical segments are skipped when the surface is as tall as or taller
			// than wide and a mode is set, so a square surface counts as upright here.
			if (swidth <= sheight && mMode != MODE_NONE) {
			} else {
				loop_count = 0;
				start_x = left + width_ration;
				start_y = top + height_ration;
				stop_x = start_x;
				stop_y = start_y + height_ration;
				while (loop_count < 2) {
					canvas.drawLine(start_x, start_y, stop_x, stop_y, mLinePaint);
					start_x += width_ration;
					stop_x = start_x;
					loop_count++;
				}
			}
		}

		super.onDraw(canvas);
	}

	public void changeGuildeLines(boolean isShow) {
		if (isShow) {
			showGuildeLines();
		} else {
			hideGuideLines();
		}
	}

	public void showGuildeLines() {
		if (DEBUG) {
			Log.i(TAG, "[showGuildeLines]");
		}
		setVisibility(View.VISIBLE);
		invalidate();
	}

	/**
	 * INVISIBLE keeps the view's layout space, unlike GONE.
	 */
	public void hideGuideLines() {
		if (DEBUG) {
			Log.i(TAG, "[hideGuideLines]");
		}
		setVisibility(View.INVISIBLE);

	}

	public void setSurfaceView(View surface) {
		mSurfaceView = surface;
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * Stores the mode without invalidating the view, so the change shows on the next draw.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}
}
