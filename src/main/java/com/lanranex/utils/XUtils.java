package com.lanranex.utils;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Pixel conversions and reflection helpers shared by the recorders.
 */
public final class XUtils {
	private static final String TAG = "ZC_JAVA_XUtils";
	private static final boolean DEBUG = true;

	private XUtils() {}

	/**
	 * RGBA bytes, 4 a pixel, to the ARGB ints that Bitmap.createBitmap takes.
	 */
	public static int[] convertByteRGBAToRGBAInt(byte[] rgba) {
		// Bytes past the last multiple of 4 are ignored, so 10 bytes give 2 pixels.
		int[] colors = new int[rgba.length / 4];
		for (int i = 0; i < colors.length; i++) {
			int r = rgba[i * 4] & 0xff;
			int g = rgba[i * 4 + 1] & 0xff;
			int b = rgba[i * 4 + 2] & 0xff;
			int a = rgba[i * 4 + 3] & 0xff;
			// Example: bytes 10, 20, 30, 255 become 0xFF0A141E.
			colors[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		return colors;
	}

	/**
	 * A camera NV21 frame (width x height luma, then interleaved V and U at half size) to RGBA
	 * bytes, 4 a pixel, opaque.
	 */
	public static void decodeYUV420SP(byte[] rgba, byte[] yuv420sp, int width, int height) {
		// yuv420sp needs width*height luma bytes plus the chroma rows (1.5x that for even sizes).
		// rgba needs width*height*4.
		int frameSize = width * height;
		for (int j = 0, yp = 0; j < height; j++) {
			// Two luma rows share one chroma row, so j >> 1 picks it. Rows 0 and 1 both start at
			// frameSize.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = Math.max((0xff & yuv420sp[yp]) - 16, 0);
				// One V,U pair covers two pixels. It is read on even columns and reused on the odd
				// one, V first as NV21 stores it.
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}
				// The coefficients are scaled by 1024 (1192/1024 is about 1.164), so clamp shifts
				// the result back by 10 bits.
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				rgba[yp * 4] = (byte) r;
				rgba[yp * 4 + 1] = (byte) g;
				rgba[yp * 4 + 2] = (byte) b;
				rgba[yp * 4 + 3] = (byte) 0xff;
			}
		}
	}

	private static int clamp(int value) {
		// values are scaled by 1024 in decodeYUV420SP
		if (value < 0) {
			return 0;
		}
		// 262143 is 256*1024 - 1, the largest scaled value whose shift still fits in 255.
		if (value > 262143) {
			return 255;
		}
		return value >> 10;
	}

	/**
	 * A copy of the bitmap scaled to the given size.
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}

	/**
	 * Degrees from the file's EXIF orientation; 0 when it has none or can't be read.
	 */
	public static int getExifOrientation(String path) {
		// The -1 default and any orientation other than the three rotations leave 0.
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (Exception e) {
			// An unreadable or missing file also ends here with degree 0.
			if (DEBUG)
				Log.e(TAG, "[getExifOrientation] " + e.getMessage());
		}
		return degree;
	}

	/**
	 * Whether the object's class has a public method of that name.
	 */
	public static boolean isFindMethodName(Object obj, String methodName) {
		// getMethods lists only public methods, inherited ones included. Parameters are not
		// compared, so any overload matches.
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().equals(methodName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Invokes the object's public no-argument method of that name; true when it ran.
	 */
	public static boolean callPauseAndResumeMethodByName(Object obj, String methodName) {
		try {
			// Only a no-argument method is found. A missing method, or one that throws, makes this
			// return false.
			obj.getClass().getMethod(methodName).invoke(obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
