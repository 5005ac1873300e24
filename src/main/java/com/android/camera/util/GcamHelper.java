/*
 * Holds an init hook that takes a ContentResolver and does nothing with it.
 */
package com.android.camera.util;

import android.content.ContentResolver;

/**
 * Hook for the HDR+ (Gcam) capture of the camera code this app grew from. This app has no Gcam
 * capture, so there is nothing to set up.
 */
public class GcamHelper {
    public static void init(ContentResolver cr) {
    }
}
