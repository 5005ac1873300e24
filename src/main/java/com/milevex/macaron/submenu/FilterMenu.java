/*
 * Builds the filter sub menu from three tables read in parallel by group index: GROUP_IDS gives
 * the filter ids, GROUP_NAMES a name string taking the number, GROUP_ICONS the shared drawable.
 * getItems walks the groups in order and turns each id into a FilterMenuItem numbered from 1
 * within its group. The three tables must keep the same length and order, since index g picks the
 * name and icon for GROUP_IDS[g].
 */
package com.milevex.macaron.submenu;

import android.content.Context;

import com.milevex.macaron.R;

import java.util.ArrayList;

/**
 * The filter menu: every filter id GLFilterType knows, grouped by series. Each group shares an
 * icon and a name, numbered within the group ("Classic 3" is 223).
 */
public class FilterMenu {

    /**
     * Numbers follow the position in a row, not the id's value: 209 is number 2 of its group, and
     * the menu order is the row order here.
     */
    private static final int[][] GROUP_IDS = {
            {130},
            {201, 209},
            {221, 222, 223, 224, 225, 226, 227, 228, 229, 230},
            {301, 302, 303, 304, 305, 306, 307},
            {351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361, 362, 363, 364, 365, 366},
            {401, 402, 403, 404, 405, 406, 407, 408, 409},
            {501, 502, 503, 504, 505},
            {551, 552, 553},
            {901},
    };
    private static final int[] GROUP_NAMES = {
            R.string.filter_name_soft, R.string.filter_name_film, R.string.filter_name_classic,
            R.string.filter_name_tone, R.string.filter_name_pastel, R.string.filter_name_art,
            R.string.filter_name_mood, R.string.filter_name_glow, R.string.filter_name_beauty,
    };
    private static final int[] GROUP_ICONS = {
            R.drawable.filter_icon_soft, R.drawable.filter_icon_film, R.drawable.filter_icon_classic,
            R.drawable.filter_icon_tone, R.drawable.filter_icon_pastel, R.drawable.filter_icon_art,
            R.drawable.filter_icon_mood, R.drawable.filter_icon_glow, R.drawable.filter_icon_beauty,
    };

    public static class FilterMenuItem extends ImageMenuItem {
        private final int mNameResId;
        private final int mNumber;

        public FilterMenuItem(int id, int resId, int nameResId, int number) {
            super(id, resId);
            mNameResId = nameResId;
            mNumber = number;
        }

        @Override
        public String getName(Context context) {
            // The group number fills the name string's format argument.
            return context.getString(mNameResId, mNumber);
        }
    }

    public static ImageMenuItem[] getItems() {
        ArrayList<ImageMenuItem> items = new ArrayList<>();
        for (int g = 0; g < GROUP_IDS.length; g++) {
            for (int i = 0; i < GROUP_IDS[g].length; i++) {
                items.add(new FilterMenuItem(GROUP_IDS[g][i], GROUP_ICONS[g], GROUP_NAMES[g], i + 1));
            }
        }
        return items.toArray(new ImageMenuItem[0]);
    }
}
