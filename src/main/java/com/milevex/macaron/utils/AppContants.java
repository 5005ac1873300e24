package com.milevex.macaron.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class AppContants {
    private static final String TAG = "AppContants";

    // Application build debug (application debug mode)
    public static boolean BUILD_DEBUG = false;

    // After application running, this flag is changed if system send to low memory warning.
    public static boolean WARNING_LOW_MEMORY = false;
    public static final boolean GALLERY_MEMORY_OPTIMIZATION = true;

    // Capture temp file name
    public static final String sTempCaptureFilename = "capture-temp.jpg";

    //for communication file name ...
    public static final String sTempShareFilename = "share-temp.jpg";

    // Only test mode...
    public static final boolean APP_TEST_MODE = false;

    public static int DEFAULT_JPEG_QUALITY = 85;

    /**
     * Integer.MAX_VALUE means no texture limit is known yet.
     */
    public static int MAX_TEXTURE_SIZE = Integer.MAX_VALUE;
    public static boolean MAX_TEXTURE_SIZE_UPDATED = false;

    /**
     * A non-positive size resets the limit to unlimited but leaves MAX_TEXTURE_SIZE_UPDATED as it
     * was, so the flag stays true once any real size was set.
     */
    public static void setMaxTextureSize(int size) {
        AppUtil.debugLog(TAG, "setMaxTextureSize = " + size);
        if (size > 0) {
            MAX_TEXTURE_SIZE = size;
            MAX_TEXTURE_SIZE_UPDATED = true;
        } else {
            MAX_TEXTURE_SIZE = Integer.MAX_VALUE;
        }
    }

    /**
     * Once set, AppUtil.processKillLowMemory kills the process on its next call. The toast shows
     * only in debug builds and only with a context.
     */
    public static void setWarningLowMemory(Context context, boolean warning) {
        WARNING_LOW_MEMORY = warning;

        if (BUILD_DEBUG) {
            Log.e(TAG, "onLowMemory!!");
            if (context != null) {
                Toast.makeText(context, "low memory", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
