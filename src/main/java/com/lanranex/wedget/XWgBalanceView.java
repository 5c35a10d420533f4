/*
 * Draws a level indicator over a surface view and turns a ring by the tilt read from the
 * accelerometer. start() registers a sensor listener and shows the view. Each reading that moves x
 * or y by at least 0.15 updates mAngle and invalidates the view. onDraw builds or reuses two
 * bitmaps, draws the fixed marker bitmap unrotated, then draws the ring rotated about its centre.
 * getBitmapCircle must run before getBitmapPoint, because it stores the centre and radius that
 * getBitmapPoint reads; release() stops the sensor and recycles both bitmaps.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class XWgBalanceView extends View {
	private static final String TAG = "ZC_JAVA_XWgBalanceView";
	private static final boolean DEBUG = false;
	private static final float MIN_CHANGE = 0.15f;
	private static final float MIN_RATIO = 3f;
	private static final float TRIANGLE_HEIGHT = 40;
	private static final float TRIANGLE_BOTTOM = 30;
	private static final float TRIANGLE_DIFF = 10;
	private static final float TRIANGLE_SPACE = 5;
	private static final float MIN_CIRCLE_RADIUS = 5;
	/**
	 * True only when Build.MODEL matches the one model string here; onDraw then skips setting the
	 * smoothing draw filter.
	 */
	private boolean mSkipDrawFilter = Build.MODEL.equals("GT-I9500");
	/**
	 * Set by requestLayout. While it is true, both bitmap getters rebuild instead of returning
	 * their cache; only getBitmapPoint clears it, so the pair is rebuilt together in one onDraw.
	 */
	private boolean mRedraw = false;
	private View mSurfaceView;
	/**
	 * Copied from the surface view in setSurfaceView and on every onDraw; each bitmap is a square
	 * whose side is the larger of the two.
	 */
	private int mWidth, mHeight;
	private Paint mLinePaint;
	private Context mContext;
	private SensorManager mSensorManager;
	private Sensor mAccelerometerSensor;
	private XSensorEventlistener mXSensorEventlistener;
	private boolean mEnable;
	/**
	 * Last accepted accelerometer x and y. They start at 0, so the first reading is dropped only
	 * if both axes are within 0.15 of zero.
	 */
	private float mCurrentX = 0, mCurrentY = 0;
	/**
	 * Rotation in degrees. atan2 gives [-π, π] and π is added, so the value lies in [0, 360].
	 */
	private double mAngle;
	private Matrix mMatrixCircle = new Matrix();
	private Matrix mMatrixPoint = new Matrix();
	private Bitmap mBitmapCircle = null;
	private Bitmap mBitmapPoint = null;
	/**
	 * Written by getBitmapCircle; read by getBitmapPoint and used as the rotation pivot in onDraw.
	 */
	private float mCircleCenterX = 0;
	private float mCircleCenterY = 0;
	private float mCircleRadius = 0;

	public XWgBalanceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public XWgBalanceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public XWgBalanceView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Builds the white 2.5 px paint that both bitmaps share and looks up the default accelerometer
	 * that start() registers for.
	 */
	public void init() {
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setARGB(255, 255, 255, 255);
		mLinePaint.setStrokeWidth(2.5f);
		mLinePaint.setStyle(Style.STROKE);
		mLinePaint.setTextSize(20);

		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometerSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * Returns the cached ring unless mRedraw is set. Otherwise it draws a stroked circle, a filled
	 * centre dot, a horizontal diameter and four triangles pointing outward from the ring;
	 * mSurfaceView must be set, which onDraw checks.
	 */
	private Bitmap getBitmapCircle() {
		Log.i(TAG, "[getBitmapCircle] mRedraw:" + mRedraw);
		if (mBitmapCircle != null && !mRedraw)
			return mBitmapCircle;
		float width = mWidth;
		if (mWidth < mHeight)
			width = mHeight;
		int left = mSurfaceView.getLeft();
		int top = mSurfaceView.getTop();
		// The radius ends up as one sixth of the larger side. For example, a 1280x720 surface
		// gives width 1280, a radius of about 213.3 and a centre at left+640, top+360.
		float radius = width / 3;
		// mWidth / 2 is integer division, so an odd size rounds down before the surface view's
		// left/top offset is added.
		float center_x = left + mWidth / 2;
		float center_y = top + mHeight / 2;
		radius /= 2;
		mCircleCenterX = center_x;
		mCircleCenterY = center_y;
		mCircleRadius = radius;
		
		Bitmap bitmap = Bitmap.createBitmap((int)width, (int)width, Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		mLinePaint.setStyle(Style.STROKE);
		canvas.drawCircle(center_x, center_y, radius, mLinePaint);
		// FILL stays set after this point, so the triangles here and every triangle in
		// getBitmapPoint are drawn filled.
		mLinePaint.setStyle(Style.FILL);
		canvas.drawCircle(center_x, center_y, MIN_CIRCLE_RADIUS, mLinePaint);
		canvas.drawLine(center_x - radius, center_y, center_x + radius,
				center_y, mLinePaint);
		Path path;
		float x, y;
		{
			// left triangle.
			path = new Path();
			// The tip sits 30 px outside the ring and the 20 px base lies on the ring edge. With
			// centre x 640 and radius 213.3, the tip is at 396.7 and the base at 426.7.
			x = center_x - radius;
			y = center_y;
			x += -TRIANGLE_BOTTOM;
			path.moveTo(x, y);
			path.lineTo(x + TRIANGLE_BOTTOM, y
					- TRIANGLE_DIFF);
			path.lineTo(x + TRIANGLE_BOTTOM, y
					+ TRIANGLE_DIFF);
			path.close();
			canvas.drawPath(path, mLinePaint);

			// right triangle.
			path = new Path();
			// Mirror of the left triangle: the tip is 30 px right of the ring.
			x = center_x + radius;
			y = center_y;
			x += TRIANGLE_BOTTOM;
			path.moveTo(x, y);
			path.lineTo(x - TRIANGLE_BOTTOM, y
					- TRIANGLE_DIFF);
			path.lineTo(x - TRIANGLE_BOTTOM, y
					+ TRIANGLE_DIFF);
			path.close();
			canvas.drawPath(path, mLinePaint);

			// top triangle.
			path = new Path();
			// The same shape turned to point up; the tip is 30 px above the ring.
			x = center_x;
			y = center_y - radius;
			y += -TRIANGLE_BOTTOM;
			path.moveTo(x, y);
			path.lineTo(x - TRIANGLE_DIFF, y + TRIANGLE_BOTTOM);
			path.lineTo(x + TRIANGLE_DIFF, y + TRIANGLE_BOTTOM);
			path.close();
			canvas.drawPath(path, mLinePaint);

			// bottom triangle.
			path = new Path();
			// The same shape turned to point down; the tip is 30 px below the ring.
			x = center_x;
			y = center_y + radius;
			y += TRIANGLE_BOTTOM;
			path.moveTo(x, y);
			path.lineTo(x - TRIANGLE_DIFF, y - TRIANGLE_BOTTOM);
			path.lineTo(x + TRIANGLE_DIFF, y - TRIANGLE_BOTTOM);
			path.close();
			canvas.drawPath(path, mLinePaint);
		}
		mBitmapCircle = bitmap;
		return bitmap;
	}

	/**
	 * Returns the cached marker unless mRedraw is set. Otherwise it draws four triangles, each 40
	 * deep and 30 wide, whose tips sit where the ring triangles' tips lie when the ring is
	 * unrotated, so the tips meet at 0 degrees.
	 */
	private Bitmap getBitmapPoint(float center_x, float center_y, float radius) {
		Log.i(TAG, "[getBitmapPoint] mRedraw:" + mRedraw);
		if (mBitmapPoint != null && !mRedraw) {
			return mBitmapPoint;
		}
		float width = mWidth;
		if (mWidth < mHeight)
			width = mHeight;
		Bitmap bitmap = Bitmap.createBitmap((int)width, (int)width, Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		Path path = null;
		float x = 0, y = 0;
		{
			path = new Path();
			x = center_x - radius - TRIANGLE_BOTTOM;
			y = center_y;
			path.moveTo(x, y);
			path.lineTo(x - TRIANGLE_HEIGHT, y - 15);
			path.lineTo(x - TRIANGLE_HEIGHT, y + 15);
			path.lineTo(x, y);
			path.close();
			canvas.drawPath(path, mLinePaint);

			path = new Path();
			x = center_x;
			y = center_y - radius - TRIANGLE_BOTTOM;
			path.moveTo(x, y);
			path.lineTo(x + 15, y - TRIANGLE_HEIGHT);
			path.lineTo(x - 15, y - TRIANGLE_HEIGHT);
			path.close();
			canvas.drawPath(path, mLinePaint);

			path = new Path();
			x = center_x + radius + TRIANGLE_BOTTOM;
			y = center_y;
			path.moveTo(x, y);
			path.lineTo(x + TRIANGLE_HEIGHT, y + 15);
			path.lineTo(x + TRIANGLE_HEIGHT, y - 15);
			path.close();
			canvas.drawPath(path, mLinePaint);

			path = new Path();
			x = center_x;
			y = center_y + radius + TRIANGLE_BOTTOM;
			path.moveTo(x, y);
			path.lineTo(x - 15, y + TRIANGLE_HEIGHT);
			path.lineTo(x + 15, y + TRIANGLE_HEIGHT);
			path.close();
			canvas.drawPath(path, mLinePaint);
		}
		mBitmapPoint = bitmap;
		// Clearing the flag here, after both bitmaps are rebuilt, is what lets the next onDraw
		// reuse both caches.
		mRedraw = false;
		return bitmap;
	}

	/**
	 * Draws only once a surface view is set. New sizes are read on every draw, but they change the
	 * bitmaps only after requestLayout has set mRedraw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mSurfaceView != null) {
			mWidth = mSurfaceView.getWidth();
			mHeight = mSurfaceView.getHeight();

			Bitmap circle = getBitmapCircle();
			Bitmap point = getBitmapPoint(mCircleCenterX, mCircleCenterY, mCircleRadius);
			// mMatrixPoint is never changed, so the marker is always drawn unrotated.
			canvas.drawBitmap(point, mMatrixPoint, null);
			// The angle is truncated to whole degrees, so 359.7 rotates by 359.
			mMatrixCircle.setRotate((int) mAngle, mCircleCenterX, mCircleCenterY);
			// Smooth the rotated bitmap, except on GT-I9500.
			if (!mSkipDrawFilter) {
				canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			}
			canvas.drawBitmap(circle, mMatrixCircle, null);
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * Sizes read here can be 0 before the surface view is laid out; onDraw reads them again before
	 * building bitmaps.
	 */
	public void setSurfaceView(View view) {
		mSurfaceView = view;
		if (mSurfaceView != null) {
			mWidth =  mSurfaceView.getWidth();
			mHeight = mSurfaceView.getHeight();
		}
	}
	
	/**
	 * Marks both bitmaps stale, so the next onDraw redraws them at the current size and position.
	 */
	@Override
	public void requestLayout() {
		Log.i(TAG, "[requestLayout]");
		mRedraw = true;
		super.requestLayout();
	}

	private void showBalance() {
		Log.i(TAG, "[showBalance]");
		setVisibility(View.VISIBLE);
		invalidate();
	}

	private void hideBalance() {
		Log.i(TAG, "[hideBalance]");
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Does nothing while a listener is already registered, so repeated calls do not register
	 * twice.
	 */
	public void start() {
		if (mXSensorEventlistener == null) {
			mXSensorEventlistener = new XSensorEventlistener();
			mSensorManager.registerListener(mXSensorEventlistener,
					mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			showBalance();
			mEnable = true;
		}
	}

	/**
	 * Hides with INVISIBLE, so the view keeps its layout space.
	 */
	public void stop() {
		if (mXSensorEventlistener != null) {
			mSensorManager.unregisterListener(mXSensorEventlistener);
			mXSensorEventlistener = null;

			hideBalance();
			mEnable = false;
		}
	}

	public boolean isEnableBalance() {
		return mEnable;
	}

	/**
	 * The recycled bitmaps are dropped from the cache, so drawing again builds new ones.
	 */
	public void release() {
		// Stopping first ends sensor invalidations before the bitmaps are recycled.
		stop();
		if (mBitmapCircle != null) {
			mBitmapCircle.recycle();
			mBitmapCircle = null;
		}
		if (mBitmapPoint != null) {
			mBitmapPoint.recycle();
			mBitmapPoint = null;
		}
	}

	private class XSensorEventlistener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// A reading is skipped only when both x and y are within 0.15 of the last accepted
			// values, so small jitter causes no redraw.
			if(Math.abs(mCurrentX-x)<MIN_CHANGE&&Math.abs(mCurrentY-y)<MIN_CHANGE)
				return;
			mCurrentX=x;
			mCurrentY=y;
			// Examples: x=0, y=9.8 gives atan2 0, then π, which is 180 degrees; x=9.8, y=0 gives
			// π/2, then 3π/2, which is 270 degrees.
			double angle = Math.atan2(mCurrentX, mCurrentY) + Math.PI;
			mAngle = angle/Math.PI*180;
			invalidate();
			
		}
	}
}
