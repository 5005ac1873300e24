/*
 * Logs each event at debug level under one tag, joining category, action and label with slashes;
 * nothing leaves the device.
 */
package com.milevex.macaron.analytics;

import android.util.Log;

/**
 * Sends analytics events. No analytics server is reachable here, so each event is logged.
 */
public final class AnalyticsTrackers {
    private static final String TAG = "AnalyticsTrackers";

    public static void sendEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}
