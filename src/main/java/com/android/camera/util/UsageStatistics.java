/*
 * Writes each usage event to the debug log as category, action and label joined by slashes.
 */
package com.android.camera.util;

import android.util.Log;

/**
 * Usage events of the camera. No analytics server is reachable here, so each event is logged.
 */
public class UsageStatistics {
    private static final String TAG = "UsageStatistics";

    public static void onEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}
