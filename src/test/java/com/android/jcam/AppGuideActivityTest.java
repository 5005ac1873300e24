/*
 * Checks the app guide pager and the permission activity under Robolectric. The guide tests open
 * AppGuideActivity with or without bottom buttons, move to the last page, answer or back out, and
 * then read the stored guide flag and the next started activity. The permission test launches
 * PermissionActivity once with storage granted and once with it denied.
 */
package com.android.jcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.android.jcam.PermissionManager.RequestPermission;
import com.piczoo.photolab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppGuideActivityTest {

    /**
     * The boolean extra decides whether the guide shows its bottom buttons. As the tests check, it
     * also decides whether the guide opens the launcher when it ends.
     */
    private AppGuideActivity open(boolean showButtons) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppGuideActivity.class)
                .putExtra(AppGuideActivity.SHOW_GUIDE_BOTTOM_BUTTONS, showButtons);
        return Robolectric.buildActivity(AppGuideActivity.class, intent).setup().get();
    }

    @Test
    public void lastPageAsksAndEachAnswerStoresItsValue() {
        // Each answer gets a fresh activity. The positive button must store true and the negative
        // button false.
        for (boolean onceAgain : new boolean[] {true, false}) {
            AppGuideActivity activity = open(true);
            ViewPager pager = activity.findViewById(R.id.pager);
            ImageView button = activity.findViewById(R.id.btn_after_guide);
            assertEquals(R.drawable.ic_skip, shadowOf(button.getDrawable()).getCreatedFromResId());
            // Jumps straight to the last page. Idling the main looper lets the page change be
            // handled before the button icon is checked.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            ShadowLooper.idleMainLooper();
            assertEquals(R.drawable.btn_gotocam, shadowOf(button.getDrawable()).getCreatedFromResId());

            button.performClick();
            // The button opens a dialog, and the value of the chosen button is what
            // readAppGuideFirst must return afterwards.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(onceAgain ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(onceAgain, AppSettings.readAppGuideFirst(activity));
            assertTrue(activity.isFinishing());
            // With the buttons the launcher opens without its loading screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
            // The default of true makes this check fail if the extra is missing, so the launcher
            // must be told explicitly not to show its loading screen.
            assertFalse(next.getBooleanExtra(LauncherActivity.SHOW_LOADING_SCREEN, true));
        }
    }

    @Test
    public void backStoresDontRemindAndWithoutButtonsOpensNothing() {
        AppGuideActivity activity = open(false);
        // Back stores false, and with no bottom buttons no activity is started.
        activity.onBackPressed();
        assertFalse(AppSettings.readAppGuideFirst(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionActivityReturnsOkWhenGrantedAndCanceledWhenDenied() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class)
                .putExtra(PermissionActivity.KEY_REQUEST_PERMISSION, RequestPermission.EXTERNAL_STORAGE);
        // With both storage permissions granted, the activity must set RESULT_OK and finish during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
        assertTrue(granted.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same intent is reused after denying the permissions. The first neutral click closes
        // the dialog shown on start, and that leads to the request read below.
        PermissionActivity denied = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        // Builds a PERMISSION_DENIED result for every requested permission, sized to match the
        // request, and feeds it back under the request's own code.
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        denied.onRequestPermissionsResult(shadowOf(denied).getLastRequestedPermission().requestCode, asked, results);
        // A second dialog follows the denial. Closing it ends the activity with RESULT_CANCELED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
        assertTrue(denied.isFinishing());
    }
}
