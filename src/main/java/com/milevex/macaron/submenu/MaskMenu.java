/*
 * Builds the mask menu from the MASKS table and the hashtag menu from a list of HashTags. Each
 * MaskItem keeps a sprite sheet's layout and eye anchors in pixels of one frame, and its eye
 * getters turn these into fractions of a frame from the whole sheet's size. A HashTagItem draws
 * its tag into a box, sets that box beside a face-sized area in a larger bitmap and rewrites its
 * own anchors for that bitmap, so its getBitmap must run before its eye getters.
 */
package com.milevex.macaron.submenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.milevex.macaron.R;
import com.milevex.macaron.utils.ShapeUtil;

import java.util.ArrayList;

/**
 * The face masks and the hashtag overlays. A mask is a sprite sheet of mMaskAniRow x mMaskAniCol
 * frames, mMaskAniCount of them played; its eye anchors are pixels within one frame and are handed
 * to the renderer as fractions of a frame. Id 0 is "no mask".
 */
public class MaskMenu {

    // id, sprite sheet, rows, columns, frames, left eye x, right eye x, eye y (pixels of a frame)
    private static final int[][] MASKS = {
            {118, R.drawable.mask_118, 2, 2, 4, 22, 42, 28},
            {119, R.drawable.mask_119, 2, 2, 4, 22, 42, 28},
            {120, R.drawable.mask_120, 2, 2, 4, 22, 42, 28},
            {121, R.drawable.mask_121, 1, 2, 2, 22, 42, 30},
            {122, R.drawable.mask_122, 1, 2, 2, 22, 42, 30},
            {123, R.drawable.mask_123, 1, 2, 2, 22, 42, 30},
            {124, R.drawable.mask_124, 1, 2, 2, 22, 42, 30},
            {125, R.drawable.mask_125, 1, 1, 1, 20, 44, 26},
            {126, R.drawable.mask_126, 1, 1, 1, 20, 44, 26},
            {127, R.drawable.mask_127, 1, 1, 1, 20, 44, 26},
            {128, R.drawable.mask_128, 1, 1, 1, 20, 44, 26},
    };

    /**
     * One shared instance: id 0 and resource 0, so both bitmap getters return null, and its zero
     * rows and columns make every eye getter 0 for a nonzero size.
     */
    private static final MaskItem MASK_NONE = new MaskItem(0, 0, 0, 0, 0, 0, 0, 0);

    public static class MaskItem extends ImageMenuItem {
        public int mMaskAniRow;
        public int mMaskAniCol;
        public int mMaskAniCount;
        public int mFrameResId;
        public int mMaskResId;
        protected int mLeftEyeX;
        protected int mRightEyeX;
        protected int mEyeY;

        public MaskItem(int id, int maskResId, int rows, int cols, int count, int leftEyeX, int rightEyeX, int eyeY) {
            // the sheet is the menu icon too
            super(id, maskResId);
            mMaskResId = maskResId;
            mMaskAniRow = rows;
            mMaskAniCol = cols;
            mMaskAniCount = count;
            mLeftEyeX = leftEyeX;
            mRightEyeX = rightEyeX;
            mEyeY = eyeY;
        }

        public Bitmap getBitmap(Context context) {
            return mMaskResId != 0 ? BitmapFactory.decodeResource(context.getResources(), mMaskResId) : null;
        }

        /** @param w width of the whole sheet */
        public float getLeftEyeX(int w) {
            // The int product comes before the float division; scaling by the column count turns a
            // frame pixel into a frame fraction: mask 118 has 2 columns, so on a sheet 128 pixels
            // wide its left eye gives 22 * 2 / 128 = 0.34375, the same as 22 of a 64-pixel frame.
            return mLeftEyeX * mMaskAniCol / (float) w;
        }

        public float getRightEyeX(int w) {
            return mRightEyeX * mMaskAniCol / (float) w;
        }

        /** @param h height of the whole sheet */
        public float getEyeY(int h) {
            // Same scaling by row count: mask 121 has one row, so its eye y of 30 on a sheet 64
            // pixels high gives 30 / 64.
            return mEyeY * mMaskAniRow / (float) h;
        }
    }

    /**
     * A hashtag drawn as a one-frame mask: its text in a box of its style, beside the face on the
     * side its position names.
     */
    public static class HashTagItem extends MaskItem {
        private static final int EYE_DISTANCE = 100;
        private final HashTagManager.HashTag mHashTag;

        public HashTagItem(HashTagManager.HashTag hashTag) {
            // One frame on a 1x1 sheet with no resource; the eye anchors stay 0 until getBitmap
            // sets them.
            super(hashTag.mId, 0, 1, 1, 1, 0, 0, 0);
            mHashTag = hashTag;
        }

        public String getText(Context context) {
            return mHashTag.mText;
        }

        @Override
        public Bitmap getMenuBitmap(Context context) {
            return drawBox(context, 24);
        }

        /**
         * Sets the eye anchors for the bitmap it returns.
         */
        @Override
        public Bitmap getBitmap(Context context) {
            Bitmap box = drawBox(context, 48);
            final int e = EYE_DISTANCE, gap = 20;
            // the face around the eye mid point (0, 0): one eye distance to each side, down to the chin
            Rect face = new Rect(-e, -e * 4 / 5, e, e * 8 / 5);
            Rect rc = new Rect(0, 0, box.getWidth(), box.getHeight());
            HashTagManager.HashTagPosition position = mHashTag.mPosition != null
                    ? mHashTag.mPosition : HashTagManager.HashTagPosition.getDefault();
            switch (position) {
                case OutsideLeft:
                    // Example: a 200x60 box goes to (-320, -30, -120, 30), 20 pixels left of the
                    // face and centred on the eye line.
                    rc.offset(face.left - gap - rc.width(), -rc.height() / 2);
                    break;
                case OutsideRight:
                    rc.offset(face.right + gap, -rc.height() / 2);
                    break;
                case OutsideBottom:
                    rc.offset(-rc.width() / 2, face.bottom + gap);
                    break;
                // OutsideTop, including a null position resolved above, centres the box over the
                // face with the gap below it.
                default:
                    rc.offset(-rc.width() / 2, face.top - gap - rc.height());
                    break;
            }
            Rect bounds = new Rect(face);
            // The bitmap covers both the face area and the box, but only the box is drawn into it,
            // so the face area stays as createBitmap left it.
            bounds.union(rc);
            Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawBitmap(box, rc.left - bounds.left, rc.top - bounds.top, null);
            box.recycle();
            // Anchors are the eye points measured from the bitmap's top-left corner: in the left
            // example the bounds are (-320, -80, 100, 160), so the bitmap is 420x240, the box is
            // drawn at (0, 50) and the anchors become 270, 370 and 80.
            mLeftEyeX = -e / 2 - bounds.left;
            mRightEyeX = e / 2 - bounds.left;
            mEyeY = -bounds.top;
            return bitmap;
        }

        private Bitmap drawBox(Context context, float textSize) {
            HashTagManager.HashtagStyle style = mHashTag.mStyle != null
                    ? mHashTag.mStyle : HashTagManager.HashtagStyle.getDefault();
            String text = mHashTag.mText != null ? mHashTag.mText : "";
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(textSize);
            // At size 48 the padding is 24 across and 12 down, so the box is the ceiled text width
            // plus 48 by the ceiled font spacing plus 24.
            int padX = (int) (textSize / 2), padY = (int) (textSize / 4);
            int width = (int) Math.ceil(paint.measureText(text)) + padX * 2;
            int height = (int) Math.ceil(paint.getFontSpacing()) + padY * 2;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Style_None draws only the text, with no fill or pattern.
            if (style != HashTagManager.HashtagStyle.Style_None) {
                paint.setColor(style.getColor());
                canvas.drawRoundRect(new RectF(0, 0, width, height), height / 2f, height / 2f, paint);
                if (style.isPattern()) {
                    // Drawn after the fill and before the text, so the text stays on top.
                    ShapeUtil.drawPattern(context, canvas, style.getPatternId(), style.isPatternRepeat());
                }
            }
            paint.setColor(style.mTextColor);
            // ascent is negative, so padY - ascent sets the baseline where the top of the glyphs
            // lands at padY.
            canvas.drawText(text, padX, padY - paint.ascent(), paint);
            return bitmap;
        }
    }

    public static ImageMenuItem[] getMaskItems(Context context) {
        ImageMenuItem[] items = new ImageMenuItem[MASKS.length];
        for (int i = 0; i < MASKS.length; i++) {
            int[] m = MASKS[i];
            items[i] = new MaskItem(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7]);
        }
        return items;
    }

    /**
     * A null list gives an empty array; each item keeps the HashTag it was given, so later changes
     * to that object show in its next bitmap.
     */
    public static ImageMenuItem[] getHashtagItem(Context context, ArrayList<HashTagManager.HashTag> hashTags) {
        ArrayList<ImageMenuItem> items = new ArrayList<>();
        if (hashTags != null) {
            for (HashTagManager.HashTag hashTag : hashTags) {
                items.add(new HashTagItem(hashTag));
            }
        }
        return items.toArray(new ImageMenuItem[0]);
    }

    public static MaskItem getMaskNoneItem() {
        return MASK_NONE;
    }
}
