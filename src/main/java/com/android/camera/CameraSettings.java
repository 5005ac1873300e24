package com.android.camera;

/**
 * Camera settings kept in the camera's ComboPreferences.
 */
public class CameraSettings {
    public static final String KEY_LOMO = "pref_camera_lomo_key";

    /**
     * Stores the index into the lomo tables of the jcam FilterController.
     */
    public static void writeLomo(ComboPreferences pref, int index) {
        pref.edit().putInt(KEY_LOMO, index).apply();
    }
}
