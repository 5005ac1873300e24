package com.android.gallery3d.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class CacheManager {
    private static final String TAG = "CacheManager";

    /**
     * Deletes what earlier versions of the app left in its internal and external cache
     * directories. The directories themselves stay.
     */
    public static void makeClearOldFiles(Context context) {
        clearDirectory(context.getCacheDir());
        clearDirectory(context.getExternalCacheDir());
    }

    private static void clearDirectory(File dir) {
        File[] files = (dir != null) ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearDirectory(file);
            }
            if (!file.delete()) {
                Log.w(TAG, "cannot delete " + file);
            }
        }
    }
}
