/*
 * Exercises PermissionManager for the camera request against a plain activity. The manager checks
 * the camera and storage group, shows a rationale before requesting what is missing, and turns
 * request results into calls on the result listener. The listener set up here records every
 * boolean it receives, so each test reads the sequence of reports from mResults.
 */
package com.android.jcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    /**
     * The permissions the camera request checks. Their order is the order the tests expect in
     * requests and results.
     */
    private static final String[] CAMERA_GROUP = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE };

    private Activity mActivity;
    private final List<Boolean> mResults = new ArrayList<>();
    private PermissionManager mManager;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mManager = new PermissionManager(mActivity, PermissionManager.RequestPermission.CAMERA,
                new PermissionManager.PermissionResultListener() {
                    @Override
                    public void onRequestPermissionResult(int requestCode,
                            PermissionManager.RequestPermission permission, boolean result) {
                        // Every report must be for the camera request. The result is appended, so
                        // a test can see both how many reports came and their values.
                        assertEquals(PermissionManager.RequestPermission.CAMERA, permission);
                        mResults.add(result);
                    }
                });
    }

    private AlertDialog latestDialog() {
        // Idles the main looper first, so a dialog posted by the manager is showing before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void grantedGroupReportsTrueAtOnce() {
        shadowOf(mActivity.getApplication()).grantPermissions(CAMERA_GROUP);
        // With all three granted, the check must return true and exactly one true must be
        // reported.
        assertTrue(mManager.checkRequiredPermissions());
        assertEquals(List.of(true), mResults);
    }

    @Test
    public void rationaleThenRequestOfMissingAndDenialReported() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mManager.needRationaleMessage(com.android.camera2.R.string.permission_name_camera);
        // With only READ granted and a rationale set, the check returns false and shows the
        // rationale. Its neutral button leads to the request.
        assertFalse(mManager.checkRequiredPermissions());
        AlertDialog rationale = latestDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // The request uses code 0 and lists only the two missing permissions, in group order.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                request.requestedPermissions);

        // Marking the camera as still worth a rationale makes this denial an ordinary one: false
        // is reported and further requests stay allowed.
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        mManager.onRequestPermissionsResult(0, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(List.of(false), mResults);
        assertTrue(mManager.allowRequestPermission());
    }

    @Test
    public void interruptedRequestIsReportedAsNotGranted() {
        // Empty arrays, as delivered when a request is interrupted, must still produce one false
        // report.
        mManager.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(List.of(false), mResults);
    }

    @Test
    public void permanentDenialShowsSettingsGuide() {
        mManager.needRationaleMessage(com.android.camera2.R.string.permission_name_camera);
        // No rationale flag is set, so the two denials count as permanent. Nothing is reported
        // yet, and further requests are no longer allowed.
        mManager.onRequestPermissionsResult(0, CAMERA_GROUP, new int[] {
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED });
        assertTrue(mResults.isEmpty());
        assertFalse(mManager.allowRequestPermission());

        AlertDialog guide = latestDialog();
        // The guide names the denied groups, Camera and Storage, inside the setting guide text.
        assertEquals(mActivity.getString(com.android.camera2.R.string.permission_setting_guide, "Camera, Storage"),
                shadowOf(guide).getMessage().toString());
        guide.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The negative button opens this app's details page in system settings, and only then is
        // false reported.
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + mActivity.getPackageName(), settings.getDataString());
        assertEquals(List.of(false), mResults);
    }
}
