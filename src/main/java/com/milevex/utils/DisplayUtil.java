/*
 * Caches the display density and a tablet flag in static fields when initialize runs, then
 * converts between pixels and dp with that density. Until initialize runs, density is 1.0, so
 * conversions return their input and isTablet is false. Other helpers read fresh metrics on each
 * call or compute sizes from the numbers passed in.
 */
package com.milevex.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DisplayUtil {
	private static float sPixelDensity = 1.0f;

	private static boolean sIsTablet = false;

	public static void initialize(Context context) {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		sPixelDensity = dm.density;
		// A tablet here is a display whose unrotated width is not less than its height. Example:
		// 1920x1080 reported at ROTATION_90 swaps to 1080x1920, so it is not a tablet.
		sIsTablet = !isDefaultToPortrait(context, display);
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		if (context == null) {
			// getDisplayMinSize and getDisplayWidth turn this null into 0.
			return null;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		return metrics;
	}

	public static int getDisplayMinSize(Context context) {
		DisplayMetrics metrics = DisplayUtil.getDisplayMetrics(context);

		return metrics != null ? Math.min(metrics.widthPixels, metrics.heightPixels)
				: 0;
	}

	public static int getDisplayWidth(Context context) {
		DisplayMetrics metrics = DisplayUtil.getDisplayMetrics(context);

		return metrics != null ? metrics.widthPixels : 0;
	}
	/**
	 * @return True if the display's natural (unrotated) width is less than its natural height
	 */
	private static boolean isDefaultToPortrait(Context context, Display display) {
		Point size = new Point();
		display.getSize(size);
		int width;
		int height;
		int rotation = display.getRotation();
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			// natural orientation, so don't swap
			width = size.x;
			height = size.y;
		} else {
			// rotated by 90 or 270 degrees, so swap
			width = size.y;
			height = size.x;
		}

		return width < height;
	}

	public static int pxToDp(int px) {
		// Float division, then rounding half up: at density 2.0, 75 px gives 37.5, which becomes
		// 38.
		return Math.round(px / sPixelDensity);
	}

	public static float dpToPixel(float dp) {
		return dp * sPixelDensity;
	}
	public static int dpToPixel(int dp) {
		return Math.round(dp * sPixelDensity);
	}

	public static boolean isTablet() {
		return sIsTablet;
	}

	public static float getDensity() {
		return sPixelDensity;
	}

	public static int getDeviceOrientation(int orientation) {
		// Tablets shift by -90 degrees modulo 360, so 0 becomes 270 and 90 becomes 0.
		return sIsTablet ? (orientation - 90 + 360) % 360 : orientation;
	}

	public static int getPortraitWidth(int width, int height) {
		return Math.min(width, height);
	}

	public static int getPortraitHeight(int width, int height) {
		return Math.max(width, height);
	}

	/**
	 * Fits a box of aspect ratio width/height inside width x height and returns its width; a ratio
	 * of zero or less returns width unchanged. Example: 1080x1920 at ratio 16/9 exceeds the screen
	 * ratio 0.5625, so width stays 1080.
	 */
	public static int getActualWidthByRatio(int width, int height, float ratio) {
		if (ratio > 0.0f) {
			float screenRatio = (float) width / (float) height;
			if (ratio >= screenRatio) {
				height = (int) (width * (1.0f / ratio));
			} else {
				width = (int) (height * ratio);
			}
		}

		return width;
	}

	/**
	 * Same fit as getActualWidthByRatio, returning the height: 1080x1920 at 16/9 gives 607 after
	 * truncation.
	 */
	public static int getActualHeightByRatio(int width, int height, float ratio) {
		if (ratio > 0.0f) {
			float screenRatio = (float) width / (float) height;
			if (ratio >= screenRatio) {
				height = (int) (width * (1.0f / ratio));
			} else {
				width = (int) (height * ratio);
			}
		}

		return height;
	}
}
