/*
 * Robolectric tests that drive CameraActivity, and ImageCaptureActivity for a capture intent,
 * through clicks, keys and touches and check pictures, gallery rows, toasts and dialogs. Three
 * shadows make capture observable: ShadowPictureCamera counts takePicture calls and answers each
 * with a real 40x30 JPEG of sColor, ShadowTextureUpload keeps a copy of the last bitmap uploaded
 * as a texture, and ShadowPassThroughGL reads that copy back for glReadPixels, so filtered output
 * equals the upload. setUp resets the shared static state and registers cameras, GL version and
 * the save service before each test; waitFor polls the main looper for results posted later.
 */
package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.jcam.AppSettings;
import com.android.jcam.ImageCaptureActivity;
import com.android.jcam.PhotoViewFragment;
import com.milevex.macaron.CameraPreferences;
import com.piczoo.photolab.R;
import com.piczoo.photolab.testing.FakeMediaStore;
import com.piczoo.photolab.testing.PixelShadows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CameraActivityTest.ShadowPictureCamera.class, CameraActivityTest.ShadowTextureUpload.class,
        PixelShadows.ShadowTurningBitmap.class, CameraActivityTest.ShadowPassThroughGL.class,
        PixelShadows.ShadowScalingCanvas.class })
public class CameraActivityTest {

    /** Hands the jpeg callback a small real JPEG instead of Robolectric's empty one. */
    @Implements(Camera.class)
    public static class ShadowPictureCamera extends ShadowCamera {
        /**
         * Static, so shared by every activity and test; setUp resets sPictures and sColor, while
         * sShutterSound keeps the last value given to enableShutterSound.
         */
        static int sPictures;
        static boolean sShutterSound;
        static int sColor;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            sPictures++;
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(sColor);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG is lossy, which is why the colour checks in gridTakesOneShotPerCell allow a
            // tolerance of 8.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The shutter and raw callbacks are never called; the jpeg one runs at once inside
            // takePicture, so sPictures has risen before performClick returns.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }

        @Implementation
        @Override
        protected boolean enableShutterSound(boolean enabled) {
            sShutterSound = enabled;
            return true;
        }
    }

    /** Keeps the bitmap last uploaded as a GL texture. */
    @Implements(GLUtils.class)
    public static class ShadowTextureUpload {
        static Bitmap sUploaded;

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // A copy, so readback does not depend on what the caller does with its bitmap after
            // the upload.
            sUploaded = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** Reads back the bitmap last uploaded, as if the GL passes left it as it is. */
    @Implements(GLES20.class)
    public static class ShadowPassThroughGL extends ShadowGLES20 {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            int[] colors = new int[width * height];
            // Needs a texture uploaded earlier in the test and a ByteBuffer for pixels; getPixels
            // fills rows of the given width starting at (x, y).
            ShadowTextureUpload.sUploaded.getPixels(colors, 0, width, x, y, width, height);
            ((ByteBuffer) pixels).asIntBuffer().put(colors);
        }
    }

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowPictureCamera.sPictures = 0;
        ShadowPictureCamera.sColor = 0;
        ShadowTextureUpload.sUploaded = null;
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back sensor is turned 90 degrees, which the upright-capture test depends on; the
        // front one keeps the default 0.
        back.orientation = 90;
        // Ids 0 for back and 1 for front are what the selfie test checks against
        // getLastOpenedCameraId.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // GL ES 2, so the preview goes through the GL renderer (which draws nothing here).
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        FakeMediaStore.install();
        // bindService to MediaSaveService hands out the binder of a real service built here, so
        // saves go through its code.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaSaveService.class),
                Robolectric.buildService(MediaSaveService.class).create().get().onBind(new Intent()));
    }

    private void setPref(String key, boolean value) {
        // commit writes synchronously, so the value is in place before the next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(key, value).commit();
    }

    private CameraActivity start(Intent intent) {
        // setup drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    private CameraActivity start() {
        return start(new Intent(mApp, CameraActivity.class));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // posted work runs; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static PhotoViewFragment afterCapture(CameraActivity activity) {
        return (PhotoViewFragment) activity.getSupportFragmentManager().findFragmentByTag("PhotoViewFragment");
    }

    /** Takes a picture with the shutter and waits for the after-capture screen. */
    private PhotoViewFragment shoot(final CameraActivity activity) throws Exception {
        activity.findViewById(R.id.btn_shutter).performClick();
        // The fragment can be found before its view is made, so both are waited for.
        waitFor(() -> afterCapture(activity) != null && afterCapture(activity).getView() != null);
        return afterCapture(activity);
    }

    private int galleryRows() {
        Cursor c = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static int imageOf(View view) {
        // The drawable resource the ImageView was made from, so icons can be compared by id.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shutterShowsPhotoWhoseSaveInsertsRowThenDeleteRemovesIt() throws Exception {
        // Auto save off: the after-capture button starts as save; a click inserts one gallery row
        // and turns it to delete, and a second click removes the row, shows the deleted toast and,
        // once the looper idles, closes the after-capture screen.
        setPref(AppSettings.key_settings_auto_save, false);
        final CameraActivity activity = start();
        final View button = shoot(activity).getView().findViewById(R.id.btn_delete_or_save);
        assertEquals(1, ShadowPictureCamera.sPictures);
        assertEquals(R.drawable.btn_save, imageOf(button));

        button.performClick();
        waitFor(() -> galleryRows() == 1 && button.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_delete, imageOf(button));

        button.performClick();
        assertEquals(0, galleryRows());
        assertEquals(activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(afterCapture(activity));
    }

    @Test
    public void autoSavedPictureReachesAfterCaptureAsSaved() throws Exception {
        // With default preferences the picture is saved without any click, so the button ends as
        // delete.
        final CameraActivity activity = start();
        final View button = shoot(activity).getView().findViewById(R.id.btn_delete_or_save);
        waitFor(() -> galleryRows() == 1 && button.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_delete, imageOf(button));
    }

    @Test
    public void withoutAfterCaptureThePictureIsSavedAtOnceWithItsLocation() throws Exception {
        // After-capture off and geotag on with a GPS last-known location, so the shutter saves
        // directly and the file's EXIF should carry those coordinates.
        setPref(AppSettings.key_settings_show_after_capture, false);
        CameraPreferences.writeGeoTag(mApp, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5);
        location.setLongitude(127.0);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        CameraActivity activity = start();
        activity.findViewById(R.id.btn_shutter).performClick();
        // the saved message is posted once the row is written
        String saved = activity.getString(com.android.camera2.R.string.saved);
        waitFor(() -> galleryRows() == 1 && saved.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(afterCapture(activity));

        Cursor c = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
        c.moveToFirst();
        float[] latLong = new float[2];
        // getLatLong returns false when the file has no GPS tags, which fails the test before the
        // values are compared.
        assertTrue(new android.media.ExifInterface(c.getString(0)).getLatLong(latLong));
        c.close();
        // EXIF keeps coordinates as rationals, so a small tolerance is allowed.
        assertEquals(37.5f, latLong[0], 0.001f);
        assertEquals(127.0f, latLong[1], 0.001f);
    }

    @Test
    public void manifestDeclaresTheCoarseLocationTheGeoTagAsksFor() throws Exception {
        String[] declared = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(declared).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @Test
    public void selfieOpensFrontCameraAndShutterSoundFollowsMuteSetting() {
        // A plain start opens camera 0 with the shutter sound on; the mute preference and the
        // CAMERA_SELFIE extra then give camera 1 with the sound off.
        start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(ShadowPictureCamera.sShutterSound);

        CameraPreferences.setBoolean(mApp, CameraPreferences.key_settings_shutter_mute, true);
        start(new Intent(mApp, CameraActivity.class).putExtra(CameraActivity.CAMERA_SELFIE, true));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(ShadowPictureCamera.sShutterSound);
    }

    private static void touch(View view, float fromX, float toX) {
        // Four points evenly from fromX to toX at y 400, 10 ms apart: 300 to 100 gives 300, 233.3,
        // 166.7 and 100, a leftward swipe, while 200 to 200 stays in place as a tap.
        float[] xs = { fromX, (fromX * 2 + toX) / 3, (fromX + toX * 2) / 3, toX };
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, xs[i], 400, 0));
        }
    }

    @Test
    public void previewFlingStepsFilterAndTapTakesPictureOnlyWithTouchCapture() {
        CameraActivity activity = start();
        View preview = activity.findViewById(R.id.camera_preview);
        int filter = CameraPreferences.readFilter(activity);
        touch(preview, 300, 100);
        // A leftward swipe moves the stored filter to another value; a tap takes nothing until
        // touch capture is on.
        assertNotEquals(filter, CameraPreferences.readFilter(activity));
        touch(preview, 200, 200);
        assertEquals(0, ShadowPictureCamera.sPictures);

        // Set after the activity started, so the test expects the preference to be read when the
        // touch arrives.
        setPref(AppSettings.key_settings_touch_capture, true);
        touch(preview, 200, 200);
        assertEquals(1, ShadowPictureCamera.sPictures);
    }

    @Test
    public void volumeKeyTakesPicture() throws Exception {
        final CameraActivity activity = start();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // onKeyDown must report the volume key as handled and take the picture before it returns.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertEquals(1, ShadowPictureCamera.sPictures);
        waitFor(() -> afterCapture(activity) != null);
    }

    @Test
    public void gridButtonStepsLayoutAndAfterCaptureGetsTheGrid() throws Exception {
        CameraActivity activity = start();
        // One press sets multi capture to 1; the extra shutter press fills the first cell and
        // shoot takes the second, giving the 2 column by 1 row grid the after-capture arguments
        // carry.
        activity.findViewById(R.id.btn_screen_layout).performClick();
        assertEquals(1, AppSettings.readMultiCapture(activity));
        activity.findViewById(R.id.btn_shutter).performClick();
        PhotoViewFragment fragment = shoot(activity);
        assertEquals(2, fragment.getArguments().getInt(PhotoViewFragment.KEY_CAPTURE_COL_COUNT));
        assertEquals(1, fragment.getArguments().getInt(PhotoViewFragment.KEY_CAPTURE_ROW_COUNT));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.btn_photo_frame).getVisibility());
    }

    @Test
    public void gridTakesOneShotPerCell() throws Exception {
        setPref(AppSettings.key_settings_show_after_capture, false);
        CameraActivity activity = start();
        activity.findViewById(R.id.btn_screen_layout).performClick();
        assertEquals(activity.getString(R.string.message_box_multi_capture), ShadowToast.getTextOfLatestToast());
        // Green for the first shot, magenta for the second; with after-capture off, the two cells
        // end up in one gallery file, left then right.
        ShadowPictureCamera.sColor = Color.GREEN;
        activity.findViewById(R.id.btn_shutter).performClick();
        ShadowPictureCamera.sColor = Color.MAGENTA;
        activity.findViewById(R.id.btn_shutter).performClick();
        waitFor(() -> galleryRows() == 1);

        Cursor c = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
        c.moveToFirst();
        Bitmap photo = BitmapFactory.decodeFile(c.getString(0));
        c.close();
        int left = photo.getPixel(photo.getWidth() / 4, photo.getHeight() / 2);
        int right = photo.getPixel(photo.getWidth() * 3 / 4, photo.getHeight() / 2);
        // Sampled at a quarter and three quarters of the width, mid height; green has red near 0
        // and green near 255, magenta the reverse.
        assertEquals(0, Color.red(left), 8);
        assertEquals(255, Color.green(left), 8);
        assertEquals(255, Color.red(right), 8);
        assertEquals(0, Color.green(right), 8);
    }

    @Test
    public void systemBarsVisibilityLeavesTheCameraRunning() {
        CameraActivity activity = start();
        // Showing then hiding the bars must not finish the activity.
        activity.setSystemBarsVisibility(true);
        activity.setSystemBarsVisibility(false);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesOpenMenuBeforeTheCameraShowsItsExitPopup() {
        CameraActivity activity = start();
        View menu = activity.findViewById(R.id.submenu_filter);
        activity.findViewById(R.id.btn_filter).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());

        // The first back only closes the open filter menu, with no dialog; the second, with
        // nothing open, shows the exit dialog.
        activity.onBackPressed();
        assertTrue(menu.getVisibility() != View.VISIBLE);
        assertFalse(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoMenuLiftsThePhotoOnItsFirstOpenAsOnLaterOnes() throws Exception {
        View root = shoot(start()).getView();
        View frame = root.findViewById(R.id.photoFrame);
        View logo = root.findViewById(R.id.photo_logo);
        logo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The frame's lift on the first opening is kept and compared with the one after close and
        // reopen.
        float first = frame.getTranslationY();
        root.findViewById(R.id.submenu_logo).findViewById(com.android.camera2.R.id.btn_submenu_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        logo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(frame.getTranslationY(), first, 0);
    }

    @Test
    public void captureFiltersThePictureTurnedUprightAsThePreviewShowsIt() throws Exception {
        // shoot returns once the after-capture view exists, by which time the picture has gone
        // through the texture upload.
        shoot(start());
        // The 90 degree back sensor's 40x30 picture.
        assertEquals(30, ShadowTextureUpload.sUploaded.getWidth());
        assertEquals(40, ShadowTextureUpload.sUploaded.getHeight());
    }

    @Test
    public void closingUnsavedPhotoAsksFirst() throws Exception {
        setPref(AppSettings.key_settings_auto_save, false);
        // Auto save off leaves the photo unsaved, so closing shows the unsaved dialog and keeps
        // the screen; its negative button then closes the screen.
        CameraActivity activity = start();
        shoot(activity).getView().findViewById(R.id.btn_close).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.unsaved), shadowOf(dialog).getMessage());
        assertNotNull(afterCapture(activity));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(afterCapture(activity));
    }

    @Test
    public void shareSendsFileProviderUri() throws Exception {
        setPref(AppSettings.key_settings_auto_save, false);
        CameraActivity activity = start();
        View root = shoot(activity).getView();
        // The sns button opens the share options and share starts a chooser; the wrapped send
        // intent's stream is a file provider uri named share-temp.jpg.
        root.findViewById(R.id.btn_sns).performClick();
        root.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.piczoo.photolab.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("share-temp.jpg"));
    }

    @Test
    public void captureIntentGetsPictureBack() throws Exception {
        // An image capture intent: after one shutter press the activity finishes with RESULT_OK
        // and a data extra.
        ActivityController<ImageCaptureActivity> controller = Robolectric.buildActivity(ImageCaptureActivity.class,
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).setup();
        final Activity activity = controller.get();
        activity.findViewById(R.id.btn_shutter).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent().getParcelableExtra("data"));
    }
}
