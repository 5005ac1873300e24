/*
 * Launches the launcher activity under Robolectric and follows where it goes: to the guide on a
 * first run, straight to the camera when start-with-camera is set, or otherwise to its home
 * screen. On the home screen the tests check the buttons, the loading screen, the notice dialog,
 * the ad popup and the exit popup. Flags written through AppSettings before a launch decide which
 * path it takes.
 */
package com.android.jcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.android.camera.CameraActivity;
import com.android.gallery3d.app.GalleryActivity;
import com.piczoo.photolab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Returns the controller after setup, so callers get an activity that has been created,
     * started and resumed.
     */
    private static ActivityController<LauncherActivity> main() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    private static LauncherActivity home() {
        // Clearing the guide-first flag before launching keeps the launcher on its home screen
        // instead of handing off to the guide.
        AppSettings.writeAppGuideFirst(RuntimeEnvironment.getApplication(), false);
        return main().get();
    }

    @Test
    public void mainLaunchRunsGuideFirstThenCameraWhenStartWithCameraIsOn() {
        LauncherActivity first = main().get();
        // With fresh preferences the first launch finishes at once and starts the guide. Because
        // the default is false, the buttons extra must be present and true.
        assertTrue(first.isFinishing());
        Intent guide = shadowOf(first).getNextStartedActivity();
        assertEquals(AppGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra(AppGuideActivity.SHOW_GUIDE_BOTTOM_BUTTONS, false));

        // The flags are written through the finished first activity, which still serves as the
        // context.
        AppSettings.writeAppGuideFirst(first, false);
        AppSettings.writeStartWithCamera(first, true);
        LauncherActivity withCamera = main().get();
        assertTrue(withCamera.isFinishing());
        assertEquals(CameraActivity.class.getName(),
                shadowOf(withCamera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeButtonsStartTheirScreens() {
        LauncherActivity activity = home();
        activity.findViewById(R.id.btn_macaron_cam).performClick();
        // Each getNextStartedActivity takes its intent off the queue, so every check below sees
        // only the intent from its own click.
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_macaron_selfie).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(CameraActivity.CAMERA_SELFIE, false));

        // The new indicator shows before the video button is used, and after the click the stored
        // countdown reads 1.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.macaronvideo_new_indicator).getVisibility());
        activity.findViewById(R.id.btn_macaron_video).performClick();
        assertEquals(com.android.camera2.CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AppSettings.readMacaronVideoNewIndicatorCountDown(activity));

        activity.findViewById(R.id.btn_macaron_album).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), album.getComponent().getClassName());
        // The album intent names the gallery with type *.*. The edit intent opens the external
        // images uri with the edit flag set to true.
        assertEquals("*.*", album.getType());

        activity.findViewById(R.id.btn_macaron_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, edit.getData());
        assertTrue(edit.getBooleanExtra("edit", false));

        activity.findViewById(R.id.btn_setting).performClick();
        assertEquals(AppSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadingScreenHidesAfterTwoSecondsOrWhenTheBannerReports() {
        AppSettings.writeAppGuideFirst(RuntimeEnvironment.getApplication(), false);
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        // Created only: the banner has not started loading, so the 2 s timer hides the screen.
        LauncherActivity created = Robolectric.buildActivity(LauncherActivity.class, intent).create().get();
        View loading = created.findViewById(R.id.loading_screen);
        // After 1500 ms of idling the screen is still visible. 600 ms more makes 2100 ms in all,
        // past the 2 s mark, and the screen must be gone.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, loading.getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, loading.getVisibility());

        // Running: both networks report no fill at once, the house banner shows and the screen hides.
        LauncherActivity running = home();
        assertEquals(View.GONE, running.findViewById(R.id.loading_screen).getVisibility());
    }

    /**
     * The ko qualifier runs this test with a Korean locale.
     */
    @Test
    @Config(qualifiers = "ko")
    public void koreanNoticeShowsOnce() {
        LauncherActivity first = home();
        // After 3 s the notice dialog is showing, and the launch-first flag has been cleared to
        // false.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertTrue(notice.isShowing());
        assertFalse(AppSettings.readLaunchFirst(first));

        // reset forgets the earlier dialog, so a null after the second launch means that launch
        // showed none.
        ShadowAlertDialog.reset();
        home();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adButtonOpensPopupWithHouseImageAndBackClosesIt() {
        LauncherActivity activity = home();
        activity.findViewById(R.id.btn_macaron_ad).performClick();
        // One second of idling lets the popup open. It must be visible and hold a fragment tagged
        // BannerFragment.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View popup = activity.findViewById(R.id.banner_layout);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BannerFragment"));
        // While the popup is open, back only hides it and the activity keeps running.
        activity.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backShowsExitPopupWhoseExitButtonFinishes() {
        LauncherActivity activity = home();
        // Back with no popup open shows the exit dialog without finishing. Only its right button
        // finishes the activity.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertFalse(activity.isFinishing());
        exit.findViewById(R.id.dialog_button_right).performClick();
        assertTrue(activity.isFinishing());
    }
}
