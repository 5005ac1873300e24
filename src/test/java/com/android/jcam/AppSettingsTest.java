/*
 * Checks the settings screen. Its entries must start the expected intents, and the geo tag switch
 * must request location and turn back off when that is denied. The video variant must keep a
 * different set of preferences, and application start-up must have migrated and seeded the stored
 * preferences. Preferences are found through the fragment tagged PrefFragmentTag, and clicks are
 * made by calling their listeners directly.
 */
package com.android.jcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.milevex.macaron.CameraPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private AppSettings open(boolean video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppSettings.class)
                .putExtra(CameraPreferences.INTENT_KEY_VIDEO_SETTING, video);
        AppSettings activity = Robolectric.buildActivity(AppSettings.class, intent).setup().get();
        // Idles the main looper after setup, so work posted during start-up has run before any
        // preference is looked up.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Preference pref(AppSettings activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentByTag("PrefFragmentTag");
        // Returns null when the fragment holds no preference with that key, which the video
        // variant test relies on.
        return fragment.findPreference(key);
    }

    private static Intent click(AppSettings activity, String key) {
        Preference preference = pref(activity, key);
        // Calls the click listener directly instead of clicking a view, then takes the activity it
        // started. getNextStartedActivity also removes that intent from the queue, so each click
        // is read on its own.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void entriesStartTheirIntents() {
        AppSettings activity = open(false);
        // Rate points at the store page for this package, and tell-your-friends is a send carrying
        // the app's text. The contact entry is a mailto uri, and guide and licence open app
        // screens, the licence with the raw HTML file as its url extra.
        assertEquals("market://details?id=" + activity.getPackageName(),
                click(activity, AppSettings.key_settings_rate_this_app).getDataString());
        Intent tell = click(activity, AppSettings.key_settings_tell_your_friends);
        assertEquals(Intent.ACTION_SEND, tell.getAction());
        assertEquals(activity.getString(com.android.camera2.R.string.settgins_text_tell_your_friends),
                tell.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("mailto", click(activity, AppSettings.key_settings_hi_milevex).getData().getScheme());
        assertEquals(AppGuideActivity.class.getName(),
                click(activity, AppSettings.key_settings_guide).getComponent().getClassName());
        Intent licence = click(activity, AppSettings.key_settings_open_source_license);
        assertEquals(HtmlViewer.class.getName(), licence.getComponent().getClassName());
        assertEquals("file:///android_res/raw/open_source_license.htm", licence.getStringExtra("url"));
    }

    @Test
    public void geoTagOnAsksForLocationAndDenialTurnsItOff() {
        AppSettings activity = open(false);
        SwitchPreference geoTag = (SwitchPreference) pref(activity, CameraPreferences.key_settings_geo_tag);
        // setChecked alone does not call the change listener, so the test calls it itself with
        // true, as a user toggle would.
        geoTag.setChecked(true);
        geoTag.getOnPreferenceChangeListener().onPreferenceChange(geoTag, true);
        // The rationale comes first; closing it makes the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every requested permission comes back denied, under the request code taken from the last
        // request.
        activity.onRequestPermissionsResult(code, asked, denied);
        // A permanent denial shows the settings guide; closing it reports the denial.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(geoTag.isChecked());
        // Both the switch on screen and the stored geo tag value must end up false.
        assertFalse(CameraPreferences.readGeoTag(activity));
    }

    @Test
    public void videoVariantKeepsOnlyVideoSwitches() {
        AppSettings photo = open(false);
        assertNotNull(pref(photo, AppSettings.key_settings_auto_save));
        // The photo variant has the auto save switch but not the video frame rate one. The video
        // variant is the opposite and also drops show after capture.
        assertNull(pref(photo, CameraPreferences.key_settings_video_frame_rate_max));

        AppSettings video = open(true);
        assertNull(pref(video, AppSettings.key_settings_auto_save));
        assertNull(pref(video, AppSettings.key_settings_show_after_capture));
        assertNotNull(pref(video, CameraPreferences.key_settings_video_frame_rate_max));
    }

    /**
     * The stored version must equal CURRENT_PREF_VERSION, and 0 is what an absent key reads as.
     * The favourites must be these ids in this order, and the hashtag list must not be empty.
     */
    @Test
    public void startUpMigratesPreferencesAndStoresDefaultFavourites() {
        // The Application named in the manifest ran AppSettings.initialize at start.
        assertEquals(AppSettings.CURRENT_PREF_VERSION, PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt(AppSettings.key_pref_current_version, 0));
        assertEquals(Arrays.asList(221, 351, 407, 901),
                CameraPreferences.readFavorites(RuntimeEnvironment.getApplication()));
        assertFalse(CameraPreferences.readHashTagList(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
