/*
 * Static helper that paints grid lines straight into the bitmap's pixels, one rectangle at a time,
 * without a Canvas. Bitmap.setPixels needs a mutable bitmap.
 */
package com.android.jcam.submenu;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Draws the frames of a screen layout into a captured picture.
 */
public class ScreenLayoutController {

	/**
	 * Each of the col x row cells gets a border of the given width along its own edges, so the
	 * lines between two cells are twice as wide as the outer border.
	 */
	public static void drawFrames(Bitmap bitmap, int col, int row, int color, float width){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The stroke is at least one pixel: a width of 0.4 rounds to 0 and becomes 1, and 2.6
		// becomes 3.
		int stroke = Math.max(1, Math.round(width));
		for(int y = 0; y < row; y++){
			for(int x = 0; x < col; x++){
				// Integer division spreads the remainder: w=100 with col=3 gives the cells 0-33,
				// 33-66 and 66-100.
				int left = x * w / col;
				int top = y * h / row;
				int right = (x + 1) * w / col;
				int bottom = (y + 1) * h / row;
				fillRect(bitmap, left, top, right, top + stroke, color);
				fillRect(bitmap, left, bottom - stroke, right, bottom, color);
				fillRect(bitmap, left, top, left + stroke, bottom, color);
				fillRect(bitmap, right - stroke, top, right, bottom, color);
			}
		}
	}

	private static void fillRect(Bitmap bitmap, int left, int top, int right, int bottom, int color){
		// Clamping to the bitmap keeps setPixels in range; a rectangle left empty after clamping
		// is skipped.
		left = Math.max(left, 0);
		top = Math.max(top, 0);
		right = Math.min(right, bitmap.getWidth());
		bottom = Math.min(bottom, bitmap.getHeight());
		if(right <= left || bottom <= top){
			return;
		}
		int[] pixels = new int[(right - left) * (bottom - top)];
		Arrays.fill(pixels, color);
		bitmap.setPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
	}
}
