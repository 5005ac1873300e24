/*
 * Robolectric shadows, active in tests whose config lists them, that make bitmap turning and
 * bitmap drawing change real pixels. ShadowTurningBitmap forward-maps each source pixel centre
 * through the matrix into a new bitmap. ShadowScalingCanvas samples a bitmap region into a rect of
 * the canvas's own bitmap, and ShadowBoundsBitmapDrawable routes drawable drawing through that
 * drawBitmap with the drawable's bounds.
 */
package com.piczoo.photolab.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapDrawable;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Legacy graphics keeps pixels but neither turns them nor draws a bitmap onto a canvas; native
 * graphics has no Linux Arm build. These shadows do both pixel by pixel.
 */
public class PixelShadows {

    /** Turns a bitmap by its matrix pixel by pixel. */
    @Implements(Bitmap.class)
    public static class ShadowTurningBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m,
                boolean filter) {
            // There is nothing to turn, so the legacy crop-and-copy handles it; filter is used
            // only on that path.
            if (m == null || m.isIdentity()) {
                return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
            }
            // The mapped box sets the output size and the shift to 0, 0: width 4, height 2 turned
            // 90 degrees gives left -2, top 0, right 0, bottom 4, so the output is 2 by 4.
            RectF bounds = new RectF(0, 0, width, height);
            m.mapRect(bounds);
            Bitmap out = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()),
                    Bitmap.Config.ARGB_8888);
            float[] p = new float[2];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // Mapping pixel centres keeps right-angle turns exact: in that example pixel
                    // 0, 0 maps to -0.5, 0.5, which the shift of 2 moves to 1.5, 0.5, so it lands
                    // at 1, 0.
                    p[0] = i + 0.5f;
                    p[1] = j + 0.5f;
                    m.mapPoints(p);
                    out.setPixel((int) (p[0] - bounds.left), (int) (p[1] - bounds.top), source.getPixel(x + i, y + j));
                }
            }
            return out;
        }
    }

    /** Draws a bitmap's part (all of it for a null src) scaled into a rect. */
    @Implements(Canvas.class)
    public static class ShadowScalingCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // The legacy shadow's field holding the bitmap this canvas draws into.
            Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
            if (src == null) {
                src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            for (int y = dst.top; y < dst.bottom; y++) {
                for (int x = dst.left; x < dst.right; x++) {
                    // Integer nearest-neighbour: a 4-wide src drawn into an 8-wide dst sends x 5
                    // to 5 * 4 / 8 = 2; paint is unused and pixels are overwritten, not blended.
                    target.setPixel(x, y, bitmap.getPixel(src.left + (x - dst.left) * src.width() / dst.width(),
                            src.top + (y - dst.top) * src.height() / dst.height()));
                }
            }
        }
    }

    /** Draws the drawable's bitmap into its bounds, where legacy graphics draws it at 0, 0. */
    @Implements(BitmapDrawable.class)
    public static class ShadowBoundsBitmapDrawable extends ShadowBitmapDrawable {
        @RealObject
        private BitmapDrawable mDrawable;

        @Implementation
        @Override
        protected void draw(Canvas canvas) {
            // A null src draws the whole bitmap, scaled into the drawable's bounds.
            canvas.drawBitmap(mDrawable.getBitmap(), null, mDrawable.getBounds(), null);
        }
    }
}
