/*
 * Model of the hashtag overlays: a HashTag holds id, text, style and position, HashtagStyle gives
 * the box colour, text colour, an optional pattern drawable and whether that pattern repeats, and
 * HashTagPosition names the side of the face. generateHashTagId picks the next free id for a list,
 * and getDefaultList builds a starting list from a string array resource. MaskMenu.HashTagItem
 * reads these values to draw each tag, falling back to the defaults when style or position is
 * null.
 */
package com.milevex.macaron.submenu;

import android.content.Context;

import com.milevex.macaron.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Hashtags shown over the face like a mask: their text, box style and position. Hashtag ids
 * start at 10000, which is how the controllers tell them from masks.
 */
public class HashTagManager {

    public static final int HASHTAG_ID_BASE = 10000;

    public enum HashtagStyle {
        /**
         * Arguments are box colour, text colour, pattern drawable (0 for none) and pattern repeat,
         * in that order.
         */
        Style_None(0x00000000, 0xFFFFFFFF, 0, false),
        Style_1(0xFFFFFFFF, 0xFF000000, 0, false),
        Style_2(0xFF000000, 0xFFFFFFFF, 0, false),
        Style_3(0xFFFF7BAC, 0xFFFFFFFF, 0, false),
        Style_4(0xFFFFD83B, 0xFF000000, 0, false),
        Style_5(0xFFFFFFFF, 0xFF000000, R.drawable.hashtag_pattern_dots, true),
        Style_6(0xFFFFFFFF, 0xFFFFFFFF, R.drawable.hashtag_pattern_stripes, false);

        private final int mColor;
        /**
         * Package-visible, and MaskMenu reads it directly since the enum has no getter for it.
         */
        final int mTextColor;
        private final int mPatternId;
        private final boolean mPatternRepeat;

        HashtagStyle(int color, int textColor, int patternId, boolean repeat) {
            mColor = color;
            mTextColor = textColor;
            mPatternId = patternId;
            mPatternRepeat = repeat;
        }

        public static HashtagStyle getDefault() {
            return Style_1;
        }

        public boolean isPattern() {
            return mPatternId != 0;
        }

        public int getColor() {
            return mColor;
        }

        public int getPatternId() {
            return mPatternId;
        }

        public boolean isPatternRepeat() {
            return mPatternRepeat;
        }
    }

    /**
     * Where the box sits beside the face.
     */
    public enum HashTagPosition {
        OutsideLeft, OutsideTop, OutsideRight, OutsideBottom;

        public static HashTagPosition getDefault() {
            return OutsideTop;
        }
    }

    public static class HashTag implements Serializable {
        public int mId;
        public String mText;
        public HashtagStyle mStyle;
        public HashTagPosition mPosition;

        public HashTag(int id, String text, HashtagStyle style, HashTagPosition position) {
            mId = id;
            mText = text;
            mStyle = style;
            mPosition = position;
        }
    }

    /**
     * One more than the highest id in the list, and never below 10000.
     */
    public static int generateHashTagId(ArrayList<HashTag> list) {
        // Example: ids 10000 and 10003 give 10004; a null or empty list, or one with only ids
        // below 10000, gives 10000; null entries are skipped.
        int id = HASHTAG_ID_BASE;
        if (list != null) {
            for (HashTag tag : list) {
                if (tag != null && tag.mId >= id) {
                    id = tag.mId + 1;
                }
            }
        }
        return id;
    }

    public static ArrayList<HashTag> getDefaultList(Context context, boolean korean) {
        String[] texts = context.getResources().getStringArray(
                korean ? R.array.hashtag_defaults_korean : R.array.hashtag_defaults);
        HashtagStyle[] styles = HashtagStyle.values();
        HashTagPosition[] positions = HashTagPosition.values();
        ArrayList<HashTag> list = new ArrayList<>();
        // With seven styles, i % 6 + 1 gives Style_1 for i = 0 up to Style_6 for i = 5, then
        // Style_1 again; positions start at index 1, so i = 0 is OutsideTop and i = 3 is
        // OutsideLeft.
        for (int i = 0; i < texts.length; i++) {
            // the defaults show off the styles (skipping Style_None) and positions in turn
            list.add(new HashTag(HASHTAG_ID_BASE + i, texts[i],
                    styles[1 + i % (styles.length - 1)], positions[(i + 1) % positions.length]));
        }
        return list;
    }
}
