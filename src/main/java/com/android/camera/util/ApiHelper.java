/*
 * Reports whether the device runs Android M (API 23) or later.
 */
package com.android.camera.util;

import android.os.Build;

public class ApiHelper {
    public static boolean isMOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
