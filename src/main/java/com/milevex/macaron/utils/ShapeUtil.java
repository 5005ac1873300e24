/*
 * Builds rounded-rectangle and circle shapes as GradientDrawables and rasterises them into new
 * ARGB_8888 bitmaps. It also crops bitmaps to circles, fills canvases with a resource pattern
 * masked to the pixels already there, adds offset shadows, and renders any drawable into a bitmap
 * of a given size. Shorter overloads pass a stroke colour of 0 (no outline) or build on
 * getCircleDrawable(int) and add a stroke. Some methods recycle bitmaps they receive or decode, so
 * callers must switch to the returned bitmap and stop using a source passed to makeCircleBitmap.
 */
package com.milevex.macaron.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class ShapeUtil {

    public static Bitmap getRoundedRectBitmap(int width, int height, Rect rect, float cornerRadius, int backgroundColor) {
        // A stroke colour of 0 means no outline, since getRoundedRectDrawable skips setStroke for
        // 0; fully transparent black can therefore never be an outline colour.
        return getRoundedRectBitmap(width, height, rect, cornerRadius, backgroundColor, 0);
    }

    public static Bitmap getRoundedRectBitmap(int width, int height, Rect rect, float cornerRadius, int backgroundColor, int strokeColor) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);

            Drawable drawable = getRoundedRectDrawable(backgroundColor, strokeColor, cornerRadius);
            // The rect places the shape inside the bitmap; pixels outside it stay transparent, as
            // a new ARGB_8888 bitmap starts fully transparent.
            drawable.setBounds(rect);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    public static Drawable getRoundedRectDrawable(int backgroundColor, float cornerRadius) {
        return getRoundedRectDrawable(backgroundColor, 0, cornerRadius);
    }

    public static Drawable getRoundedRectDrawable(int backgroundColor, int strokeColor, float cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(cornerRadius);
        shape.setColor(backgroundColor);
        if (strokeColor != 0) {
            // The outline width is fixed at 3 px whatever the corner radius or size.
            shape.setStroke(3, strokeColor);
        }

        return shape;
    }

    public static Bitmap getCircleBitmap(int width, int height, int fillColor) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable drawable = getCircleDrawable(fillColor);
        // The oval fills the whole bitmap, so unequal width and height give an ellipse rather than
        // a circle.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Drawable getCircleDrawable(float radious, int centerColor, int edgeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        // Colours run from the centre colour outward to the edge colour, reaching it at the given
        // radius in pixels.
        shape.setColors(new int[] { centerColor, edgeColor});
        shape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        shape.setGradientRadius(radious);

        return shape;
    }

    public static Drawable getCircleDrawable(int fillColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(fillColor);

        return shape;
    }

    public static Drawable getCircleDrawable(int fillColor, int lineWidth, int lineColor, float dashWidth, float dashGap) {
        // The cast holds because getCircleDrawable(int) always builds a GradientDrawable.
        GradientDrawable shape = (GradientDrawable) getCircleDrawable(fillColor);
        shape.setStroke(lineWidth, lineColor, dashWidth, dashGap);

        return shape;
    }

    public static Drawable getCircleDrawable(int fillColor, int lineWidth, int lineColor) {
        GradientDrawable shape = (GradientDrawable) getCircleDrawable(fillColor);
        shape.setStroke(lineWidth, lineColor);

        return shape;
    }

    public static Bitmap makeCircleBitmap(Bitmap source) {
        // A null source is returned unchanged and nothing is recycled on that path.
        Bitmap circleBitmap = source;
        if (source == null) {
            return circleBitmap;
        }

        if (source.getWidth() > 0 && source.getHeight() > 0) {
            // The square side is the shorter source side, e.g. 400x300 gives a 300x300 result.
            int circleResolution = Math.min(source.getWidth(), source.getHeight());
            circleBitmap = Bitmap.createBitmap(circleResolution, circleResolution,
                    Bitmap.Config.ARGB_8888);

            BitmapShader shader;
            shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            Matrix matrix = new Matrix();

            shader.getLocalMatrix(matrix);
            // Centres the source over the square: for 400x300 the offset is (300-400)/2 = -50 and
            // 0, so the middle 300 columns are used.
            matrix.setTranslate((circleBitmap.getWidth() - source.getWidth()) / 2,
                    (circleBitmap.getHeight() - source.getHeight()) / 2);

            shader.setLocalMatrix(matrix);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setShader(shader);

            Canvas canvas = new Canvas(circleBitmap);
            // The radius is half the side, e.g. 150 for 300, so the circle touches all four edges
            // and the corners stay transparent.
            float radious = canvas.getWidth() / 2;
            canvas.drawCircle(radious, radious, radious, paint);

            // The source is recycled after drawing, so only the returned bitmap may be used
            // afterwards.
            source.recycle();
        }

        return circleBitmap;
    }

    public static void drawPattern(Context context, Bitmap bitmap, int patternResId, boolean isRepeat) {
        // The bitmap must be mutable for a Canvas to wrap it.
        Canvas canvas = new Canvas(bitmap);
        drawPattern(context, canvas, patternResId, isRepeat);
    }

    public static void drawPattern(Context context, Canvas canvas, int resId, boolean isRepeat) {
        if (context == null || canvas == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        Bitmap refBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (refBitmap != null) {
            // A non-repeating pattern narrower than the canvas is scaled to the canvas width with
            // its aspect ratio kept, e.g. 200x100 on a 600 px canvas becomes 600x300; wider
            // patterns are used as they are and cropped.
            if (isRepeat == false && refBitmap.getWidth() < width) {
                int scaledHeight = refBitmap.getHeight() * width / refBitmap.getWidth();

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(refBitmap, width, scaledHeight, true);
                refBitmap.recycle();
                // The unscaled decode is recycled right away and replaced, so only the scaled copy
                // is recycled after drawing.
                refBitmap = scaledBitmap;
            }

            // REPEAT tiles the pattern across the canvas; CLAMP stretches its edge pixels past its
            // bounds.
            Shader.TileMode tileMode = isRepeat ? Shader.TileMode.REPEAT:Shader.TileMode.CLAMP;
            BitmapShader shader = new BitmapShader(refBitmap, tileMode, tileMode);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setShader(shader);
            // SRC_IN keeps the pattern only where the canvas already has pixels and takes their
            // alpha, so the pattern fills an existing shape and transparent areas stay
            // transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawRect(0, 0, width, height, paint);

            refBitmap.recycle();
        }
    }

    public static void drawShadow(Bitmap bitmap, int left, int top) {
        // The default shadow is a light grey at alpha 0xAF, so it stays partly see-through.
        drawShadow(bitmap, left, top, 0xAFCFCFCF);
    }

    public static void drawShadow(Bitmap bitmap, int left, int top, int shadowColor) {
        Canvas canvas = new Canvas(bitmap);
        Bitmap shadow = Bitmap.createBitmap(bitmap);

        Paint paint = new Paint();
        // The SRC_IN filter turns every visible pixel into the shadow colour, keeping that pixel's
        // coverage, so the shadow has the image's outline.
        paint.setColorFilter(new PorterDuffColorFilter(shadowColor, PorterDuff.Mode.SRC_IN));
        // The tinted silhouette is drawn shifted by left and top first; drawing the image
        // afterwards at the origin covers all of it except the offset edge.
        canvas.drawBitmap(shadow, left, top, paint);

        canvas.drawBitmap(shadow, 0, 0, null);

        shadow.recycle();
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = null;
        // A non-positive width or height returns null without drawing, so callers must handle
        // null.
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // The drawable is stretched over the whole bitmap, and its bounds stay changed after
            // the call.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }
}
