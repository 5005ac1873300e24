/*
 * Holds analytics category names and a cached label built from the system language and country
 * code. init builds the label up front, and getLabelText returns the cached label or tries to
 * build it on first use.
 */
package com.milevex.macaron.analytics;

import android.content.Context;
import android.util.Log;

import com.milevex.macaron.utils.AppUtil;

public class AnalyticsEvent {
    public static final String BLANK_STRING ="[blank]";

    public static final String CATEGORY_LAUNCHER_BANNER_SHOW = "AD Launcher: show";
    public static final String CATEGORY_LAUNCHER_BANNER_CLICKED = "AD Launcher: clicked";
    public static final String CATEGORY_LAUNCHER_SPONSOR_SHOW = "AD Sponsor: show";

    public static final String CATEGORY_BANNER_SHOW = "AD Banner: show";
    public static final String CATEGORY_BANNER_CLICKED = "AD Banner: clicked";
    public static final String CATEGORY_BANNER_ERROR = "AD Banner: error";

    public static final String CATEGORY_EXIT_DIALOG_SHOW = "AD Exit: show";
    public static final String CATEGORY_EXIT_DIALOG_CLICKED = "AD Exit: clicked";

    public static final String CATEGORY_MASK = "Mask";
    public static final String CATEGORY_TIMESTAMP = "TimeStamp";

    /**
     * Cached label shared by all callers; it stays null until a build with a non-null context
     * succeeds.
     */
    private static String mLabel = null;

    /**
     * Rebuilds unconditionally, so a call with a null context sets the cached label back to null.
     */
    public static void init(Context context) {
        mLabel = makeLabel(context);
    }

    public static String getLabelText(Context context) {
        String returnLabel;
        if (mLabel != null) {
            returnLabel = mLabel;
        } else {
            mLabel = makeLabel(context);
            // With a null context nothing is cached and the placeholder is returned, so the next
            // call tries to build the label again.
            returnLabel = mLabel != null ? mLabel: "no context";
        }
        return returnLabel;
    }

    private static String makeLabel(Context context) {
        String label = null;
        if (context != null) {
            String language = AppUtil.getSystemLanguage(context);
            String country = AppUtil.getCountryIso(context);
            // The label has the form lang:<language>, code:<country>, filled with whatever AppUtil
            // returns for each.
            label = "lang:" + language + ", code:" + country;
        } else {
            Log.e("AnalyticsEvent", "makeLabel, context is null");
        }
        return label;
    }

}
