/*
 * Bitmap helper that draws a rounded-corner copy of an image into a new bitmap of the chosen size;
 * the input bitmap is left as it is.
 */
package com.android.jcam.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class Utils {

    /**
     * Scales the bitmap to w x h and rounds its corners by radius dp. A true flag keeps that
     * corner (top-left, top-right, bottom-left, bottom-right) square.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int radius, int w, int h,
                                                boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // radius is in dp: at density 2.0 a radius of 8 becomes 16 px.
        float r = radius * context.getResources().getDisplayMetrics().density;
        float tl = squareTL ? 0 : r, tr = squareTR ? 0 : r, bl = squareBL ? 0 : r, br = squareBR ? 0 : r;

        Path path = new Path();
        // addRoundRect takes x,y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left, which is why br comes before bl.
        path.addRoundRect(new RectF(0, 0, w, h), new float[] {tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawPath(path, paint);
        // With SRC_IN the bitmap is drawn only where the path already painted, so the corners
        // outside the rounded shape stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect takes the whole input and scales it to w x h, without keeping its
        // aspect ratio.
        canvas.drawBitmap(input, null, new Rect(0, 0, w, h), paint);
        return output;
    }
}
