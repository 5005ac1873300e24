/*
 * Per-camera settings store: each instance opens a private SharedPreferences file whose name joins
 * the package name, a fixed prefix and the camera id, so each camera id keeps its own booleans and
 * floats. The static getGlobalPreferences gives the default shared preferences for settings that
 * span cameras.
 */
package com.milevex.macaron;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preferences of one camera, with the app-wide store (the default shared preferences) beside them.
 */
public class BasePreferences {
    private static final String LOCAL_PREFIX = "_preferences_camera_";

    private final SharedPreferences mPrefLocal;

    public BasePreferences(Context context, int cameraId) {
        // For camera 1 the file name ends in _preferences_camera_1; two instances with the same id
        // read and write the same file.
        mPrefLocal = context.getSharedPreferences(
                context.getPackageName() + LOCAL_PREFIX + cameraId, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static BasePreferences getLocalPreferences(Context context, int cameraId) {
        return new BasePreferences(context, cameraId);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefLocal.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefLocal.edit().putBoolean(key, value).apply();
    }

    public float getFloat(String key, float defValue) {
        return mPrefLocal.getFloat(key, defValue);
    }

    public void putFloat(String key, float value) {
        mPrefLocal.edit().putFloat(key, value).apply();
    }
}
