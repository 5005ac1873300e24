/*
 * Exposes one flag that is true when the device runs API 18 (Jelly Bean MR2) or newer.
 */
package com.milevex.macaron.utils;

import android.os.Build;

public class ApiHelper {
    public static final boolean SUPPORT_VIDEO_RECORDING = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
}
