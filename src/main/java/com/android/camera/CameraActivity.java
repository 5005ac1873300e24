/*
 * Runs the camera screen by hosting one PhotoModule and passing it the activity's lifecycle, key,
 * orientation, configuration and activity-result events, mostly in a fixed before-super /
 * after-super order. After a capture, a PhotoViewFragment is laid over the preview; it gets the
 * first chance at key and back events, and the module's preview stays blocked until the fragment
 * finishes. MediaSaveService is bound in onStart and unbound in onStop, and the connection hands
 * the service to the module. A camera-permission check in onResume sends the user to
 * PermissionActivity before anything is resumed, and a refused result finishes the activity.
 * Secure launches show over the lock screen and finish when the screen turns off.
 */
package com.android.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.camera.util.CameraUtil;
import com.android.camera.util.GcamHelper;
import com.android.camera.util.UsageStatistics;
import com.android.jcam.AppSettings;
import com.android.jcam.ImageUtil;
import com.android.jcam.PermissionActivity;
import com.android.jcam.PermissionManager;
import com.android.jcam.PhotoViewFragment;
import com.android.jcam.ads.AdBalanceMixer;
import com.android.jcam.ads.AdMixerInterface;
import com.android.jcam.ads.AppAccount;
import com.android.jcam.ads.NativeDialog;
import com.milevex.macaron.OnFragmentListener;
import com.milevex.macaron.analytics.AnalyticsTrackers;
import com.milevex.macaron.utils.AppContants;
import com.milevex.macaron.utils.AppUtil;
import com.piczoo.photolab.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The main activity of the camera. This class is used by both the normal
 * camcorder and the secure camera.
 */
public class CameraActivity extends FragmentActivity
        implements ActionBar.OnMenuVisibilityListener, OnFragmentListener, PermissionManager.SetPermissionListener {

    /**
     * Log tag used by every Log and debug call in this class.
     */
    protected static final String TAG = "CAM_Activity";

    /**
     * onActivityResult drops results with this request code; they reach neither the module nor
     * super.
     */
    public static final int REQ_CODE_DONT_SWITCH_TO_PREVIEW = 142;

    public static final String MEDIA_ITEM_PATH = "media-item-path";

    public static final int REQ_CODE_GCAM_DEBUG_POSTCAPTURE = 999;

    // A special intent extra to indicate the started activity is the secure
    // version of the camera.
    public static final String SECURE_CAMERA_EXTRA = "secure_camera";
    public static final String CAMERA_SELFIE = "camera_selfie";

    /**
     * Launching with this action or ACTION_IMAGE_CAPTURE_SECURE puts the activity into secure mode
     * in onCreate.
     */
    private static final String INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE =
        "android.media.action.STILL_IMAGE_CAMERA_SECURE";
    /**
     * Also counted as a capture request by isCaptureIntent.
     */
    public static final String ACTION_IMAGE_CAPTURE_SECURE =
        "android.media.action.IMAGE_CAPTURE_SECURE";

    /** This is the action for trimming a video file. */
    public static final String ACTION_TRIM_VIDEO = "com.android.camera.action.TRIM";

    /**
     * Only message that MainHandler handles; every path that posts it first removes pending
     * copies, so at most one hide is queued.
     */
    private static final int HIDE_ACTION_BAR = 1;

    /**
     * Delay before the action bar hides, after a show with hideLater or after the options menu
     * closes.
     */
    private static final long SHOW_ACTION_BAR_TIMEOUT_MS = 3000;

    /**
     * Static, so it is shared by every instance in the process; ScreenOffReceiver sets it back to
     * true on each screen-off broadcast.
     */
    private static boolean sFirstStartAfterScreenOn = true;

    /**
     * Decided once in onCreate; it controls the lock-screen window flag, the per-instance
     * screen-off receiver and its unregistration in onDestroy.
     */
    private boolean mSecureCamera;

    private Intent mImageShareIntent;
    private Intent mVideoShareIntent;

    /**
     * Compared against the 3000000-byte low-space threshold in updateStorageHint;
     * updateStorageSpace overwrites it before any hint is shown.
     */
    private long mStorageSpaceBytes = 3000000L;

    private boolean mPendingDeletion = false;

    /**
     * Called from setSystemBarsVisibility only when the action bar's visibility actually flips,
     * not on every request.
     */
    public interface OnActionBarVisibilityListener {
        public void onActionBarVisibilityChanged(boolean isVisible);
    }
    /**
     * Holds a single listener: a new one replaces the old, and null disables the callback.
     */
    private OnActionBarVisibilityListener mOnActionBarVisibilityListener = null;

    public void setOnActionBarVisibilityListener(OnActionBarVisibilityListener listener) {
        mOnActionBarVisibilityListener = listener;
    }

    public CameraActivity() {
    }

    public static boolean isFirstStartAfterScreenOn() {
        return sFirstStartAfterScreenOn;
    }

    public static void resetFirstStartAfterScreenOn() {
        sFirstStartAfterScreenOn = false;
    }

    public void gotoGallery() {
    }

    /**
     * Bound to the main looper in onCreate, so the delayed hide runs on the UI thread where the
     * action bar may be touched.
     */
    private class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_ACTION_BAR:
                    // Clears any other queued hide so the bars are not hidden twice.
                    removeMessages(HIDE_ACTION_BAR);
                    CameraActivity.this.setSystemBarsVisibility(false);
                    break;
            }
        }
    }

    /**
     * Shows or hides immediately without scheduling an automatic hide.
     */
    public void setSystemBarsVisibility(boolean visible) {
        setSystemBarsVisibility(visible, false);
    }

    // Shows the action bar when necessary and schedules delayed
    // hiding of the action bar if requested.
    private void setSystemBarsVisibility(boolean visible, boolean hideLater) {
        // Cancels any pending auto-hide first, so a hide scheduled earlier cannot undo this call.
        mMainHandler.removeMessages(HIDE_ACTION_BAR);
        // The NoActionBar theme gives no action bar, so there is nothing to show or hide.
        if (mActionBar == null) {
            return;
        }
        // If the bar is already in the requested state, nothing is shown, hidden or reported,
        // though an auto-hide may still be rescheduled below.
        boolean currentActionBarVisibility = mActionBar.isShowing();
        if (visible != currentActionBarVisibility) {
            if (visible) {
                mActionBar.show();
            } else {
                mActionBar.hide();
            }
            if(mOnActionBarVisibilityListener != null) {
                mOnActionBarVisibilityListener.onActionBarVisibilityChanged(visible);
            }
        }
        // Example: visible=true and hideLater=true shows the bar and queues HIDE_ACTION_BAR to run
        // 3000 ms later.
        if (visible && hideLater) {
            mMainHandler.sendEmptyMessageDelayed(HIDE_ACTION_BAR, SHOW_ACTION_BAR_TIMEOUT_MS);
        }
    }

    @Override
    public void onMenuVisibilityChanged(boolean isVisible) {
        // If menu is hidden, post the hide message after the 3s timeout
        mMainHandler.removeMessages(HIDE_ACTION_BAR);
        // While the menu stays open, no hide is queued, so the bar cannot disappear under it.
        if (!isVisible) {
            mMainHandler.sendEmptyMessageDelayed(HIDE_ACTION_BAR, SHOW_ACTION_BAR_TIMEOUT_MS);
        }
    }

    /**
     * Returns null until mConnection reports the service, and again after a disconnect; callers
     * such as saveToGallery check for that.
     */
    public MediaSaveService getMediaSaveService() {
        return mMediaSaveService;
    }

    public void notifyNewMedia(Uri uri) {

    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the binder arrives later through mConnection,
     * not in this call.
     */
    private void bindMediaSaveService() {
        Intent intent = new Intent(this, MediaSaveService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs from onStop and pairs with the bind made in onStart.
     */
    private void unbindMediaSaveService() {
        if(mConnection != null) {
            unbindService(mConnection);
        }
    }

    /**
     * Calls equals on the constants, so a launch intent with no action simply yields false.
     */
    boolean isCaptureIntent() {
        if(MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent().getAction())
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())
                || ACTION_IMAGE_CAPTURE_SECURE.equals(getIntent().getAction())) {
            return true;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        // Records the low-memory warning before the default handling runs.
        AppContants.setWarningLowMemory(this, true);
        super.onLowMemory();
    }

    @Override
    public void onCreate(Bundle state) {
        // Order matters here: the handler and action bar must exist before anything calls
        // setSystemBarsVisibility, and the module is created last so it can receive the inflated
        // root view.
        Log.d(TAG, "onCreate()");
        super.onCreate(state);
        // Initialised with the content resolver before the module is created.
        GcamHelper.init(getContentResolver());

        mIsDestroyed = false;

        setContentView(R.layout.camera);
        mMainHandler = new MainHandler(getMainLooper());
        // getActionBar can return null under a theme with no action bar; setSystemBarsVisibility
        // returns early in that case.
        mActionBar = getActionBar();

        Intent intent = getIntent();

        String action = intent.getAction();
        // Either secure action turns secure mode on; otherwise the SECURE_CAMERA_EXTRA boolean
        // decides, defaulting to false.
        if (INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)
                || ACTION_IMAGE_CAPTURE_SECURE.equals(action)) {
            mSecureCamera = true;
        } else {
            mSecureCamera = intent.getBooleanExtra(SECURE_CAMERA_EXTRA, false);
        }

        if(mSecureCamera) {
            // Change the window flags so that secure camera can show when locked
            Window win = getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            // OR-ing keeps the window's existing flags and only adds show-when-locked.
            params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            win.setAttributes(params);

            // Filter for screen off so that we can finish secure camera activity
            // when screen is off.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // Registered on the activity itself, so onDestroy unregisters it under the same
            // mSecureCamera condition.
            registerReceiver(mScreenOffReceiver, filter);

            // The static receiver is registered at most once per process, guarded by the null
            // check, and only updates sFirstStartAfterScreenOn. It is registered on the
            // application, so it outlives this activity.
            if (sScreenOffReceiver == null) {
                sScreenOffReceiver = new ScreenOffReceiver();
                getApplicationContext().registerReceiver(sScreenOffReceiver, filter);
            }
        }

        // Root view that the module builds its UI inside.
        mCameraModuleRootView = findViewById(R.id.camera_app_root);

        // Created here but enabled only in onResume, after the permission check passes.
        mOrientationListener = new MyOrientationEventListener(this);
        // The only module this activity creates; every forwarded callback below goes to it, so it
        // must exist before them.
        mCurrentModule = new PhotoModule();
        mCurrentModule.init(this, mCameraModuleRootView);
        mAdMixer = new AdBalanceMixer(this);
    }

    /**
     * Forwards each known orientation reading to the module and to any after-capture fragment.
     */
    private class MyOrientationEventListener
        extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN) return;
            // Kept so goToAfterCapture can give a newly created fragment the latest orientation.
            mLastRawOrientation = orientation;
            mCurrentModule.onOrientationChanged(orientation);

            PhotoViewFragment f = getAfterCaptureFragment();
            if(f != null){
                f.setOrientation(orientation);
            }
        }
    }

    /**
     * Maps a permission request code to its callback; registering a code again replaces the
     * earlier callback.
     */
    private HashMap<Integer, ActivityCompat.OnRequestPermissionsResultCallback> mPermissionLister
            = new HashMap<Integer, ActivityCompat.OnRequestPermissionsResultCallback> ();
    @Override
    public void setOnRequestPermissionResultCallback(final int requestCode
            , final ActivityCompat.OnRequestPermissionsResultCallback callback) {
        mPermissionLister.put(requestCode, callback);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Results for codes with no registered callback are dropped; super is not called for any
        // code.
        ActivityCompat.OnRequestPermissionsResultCallback lister
                = mPermissionLister.get(requestCode);

        if(lister != null) {
            lister.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setRotationAnimation() {
        int rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.rotationAnimation = rotationAnimation;
        win.setAttributes(winParams);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Forwards every user interaction to the module after the framework handling.
        mCurrentModule.onUserInteraction();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        // Set first so a save-failure alert raised from here on also shows a toast.
        mIsPaused = true;

        // Dismisses the dialog while the window is still valid and drops the reference.
        if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mDialog = null;

        if(mAdMixer != null) {
            mAdMixer.onPause();
        }

        // The orientation listener stops before the module pauses, so no orientation reaches a
        // paused module.
        mOrientationListener.disable();
        mCurrentModule.onPauseBeforeSuper();
        super.onPause();
        mCurrentModule.onPauseAfterSuper();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the permission screen, any result other than RESULT_OK cancels and finishes; on OK
        // nothing happens here and onResume checks the permission again.
        if(requestCode == REQ_CODE_CAMERA_PERMMISSION) {
            if (resultCode != Activity.RESULT_OK) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if(requestCode == REQ_CODE_DONT_SWITCH_TO_PREVIEW) {
            // Nothing to do.
        } else {
            // Every other request code goes to the module first and then to the framework.
            mCurrentModule.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");

        // Without camera permission, the permission screen is started and the method returns after
        // super.onResume, which Android requires; mIsPaused stays true, and neither the
        // orientation listener nor the module is resumed.
        if (!PermissionManager.checkSelfPermission(this
                , PermissionManager.RequestPermission.CAMERA)) {
            PermissionActivity.startActivityForResult(this
                    , PermissionManager.RequestPermission.CAMERA
                    , REQ_CODE_CAMERA_PERMMISSION);
            super.onResume();
            return;
        }

        mIsPaused = false;
        // Reads the system auto-rotate setting, using 0 (off) if it is missing, and refreshes it
        // on each resume that passes the check.
        int autoRotateScreen = Settings.System.getInt(
                    getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (autoRotateScreen == 0) {
            mAutoRotateScreen = false;
        } else {
            mAutoRotateScreen = true;
        }

        UsageStatistics.onEvent("Camera", "Foregrounded",
                getClass().getSimpleName());

        // Mirrors onPause in reverse: listener enabled, then the module before and after super.
        mOrientationListener.enable();
        mCurrentModule.onResumeBeforeSuper();
        super.onResume();
        mCurrentModule.onResumeAfterSuper();

        // Ads are resumed only when this activity is the task's root, although onPause pauses them
        // in every case.
        if(isTaskRoot() && mAdMixer != null) {
            mAdMixer.onResume();
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        // The service may connect only after the module's onStart has run, which is why the module
        // also gets onMediaSaveServiceConnected.
        bindMediaSaveService();
        mCurrentModule.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        // Unbinds after the framework stop and before the module is told to stop.
        unbindMediaSaveService();
        mCurrentModule.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // goToAfterCapture and saveDone check this flag to ignore calls that arrive after
        // teardown.
        mIsDestroyed = true;

        // Closes any save-failure dialog so the window does not outlive the activity.
        if(mAlertDialog != null && mAlertDialog.isShowing()) mAlertDialog.dismiss();
        mAlertDialog = null;

        if(mAdMixer != null) {
            mAdMixer.onDestroy();
        }

        // Matches the registration made in onCreate for secure launches.
        if (mSecureCamera) {
            unregisterReceiver(mScreenOffReceiver);
        }
        mCurrentModule.onDestroy();

        super.onDestroy();

        // Only when this activity is the task's root, after the framework teardown has finished.
        if(isTaskRoot()) {
            AppUtil.processKillLowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        mCurrentModule.onConfigurationChanged(config);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        PhotoViewFragment fragment = getAfterCaptureFragment();
        if(fragment != null){
            handled = fragment.onKeyDown(keyCode, event);
        }

        if(!handled){
            handled = mCurrentModule.onKeyDown(keyCode, event);
        }
        if(handled){
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "back key pressed");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        PhotoViewFragment fragment = getAfterCaptureFragment();
        if(fragment != null){
            handled = fragment.onKeyUp(keyCode, event);
        }

        if(!handled){
            handled = mCurrentModule.onKeyUp(keyCode, event);
        }
        if(handled){
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing beyond the framework's default state is saved.
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        // Removes any after-capture fragment that the fragment manager re-created from saved
        // state, so the restored screen returns to the camera.
        removeAfterCapture();
    }

    @Override
    public void onBackPressed() {
        PhotoViewFragment fragment = getAfterCaptureFragment();
        if(fragment != null) {
            fragment.onBackPressed();
        } else if(!mCurrentModule.onBackPressed()) {
            if(!isTaskRoot() || !showCloseAd()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Looks the fragment up by its tag; returns null when none is attached or when the add is
     * still pending.
     */
    private PhotoViewFragment getAfterCaptureFragment(){
        FragmentManager fm = getSupportFragmentManager();
        return (PhotoViewFragment)fm.findFragmentByTag(AFTER_CAPTURE_FRAGMENT);
    }

    private static final String AFTER_CAPTURE_FRAGMENT = "PhotoViewFragment";

    @Override
    public void onFragmentFinished(Fragment fragment) {
        if(fragment == null) return;

        mCurrentModule.setPreviewBlocked(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        String tag = fragment.getTag();
        if(AFTER_CAPTURE_FRAGMENT.equals(tag)) {
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            mPhotoViewFragment = null;
        }
        ft.remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Returns true only when a save request was handed to MediaSaveService; a failed decode
     * returns false with error alert 1000, and a service that is not connected returns false with
     * no alert.
     */
    @Override
    public boolean saveToGallery(Uri sourceUri, Uri saveUri, int orientation) {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bitmap is decoded as mutable because the after-capture fragment's drawOverlay
        // receives it before the save.
        options.inMutable = true;

        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = resolver.openInputStream(sourceUri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            // On an IOException the bitmap stays null, which leads to the alert with code 1000
            // below.
            e.printStackTrace();
        } finally {
            ImageUtil.closeSilently(is);
        }

        boolean requested = false;
        if(bitmap == null) {
            String eventLabel = "Post_Gallery";
            int errorCode = 1000;
            showAlertSaveFailed(eventLabel, errorCode);
        } else {
            PhotoViewFragment f = getAfterCaptureFragment();
            if(f != null){
                f.drawOverlay(bitmap);
            }

            MediaSaveService mss = getMediaSaveService();
            if(mss != null) {
                // The result arrives later through the listener: a non-null, non-file URI counts
                // as success and is passed to the fragment; anything else raises the alert using
                // the service's static errorCode.
                mss.saveBitmapToGallery(bitmap, orientation, sourceUri, saveUri, new MediaSaveService.OnMediaSavedListener() {
                    @Override
                    public void onMediaSaved(Uri uri) {
                        if(uri != null && !ImageUtil.isFileUri(uri)) {
                            PhotoViewFragment f = getAfterCaptureFragment();
                            if(f != null){
                                f.setSaveUri(uri);
                            }
                            CharSequence text = getString(com.android.camera2.R.string.saved);
                            Toast toast = Toast.makeText(CameraActivity.this, text, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            String eventLabel = "Post_Gallery";
                            int errorCode = MediaSaveService.errorCode;

                            showAlertSaveFailed(eventLabel, errorCode);
                        }
                    }
                });
                requested = true;
            }
        }
        return requested;
    }
    /**
     * Starts true and stays true until onResume gets past the permission check.
     */
    private boolean mIsPaused = true;
    /**
     * Formats errorCode into the message and runs on the UI thread, so it can be called from a
     * save callback on another thread; a paused activity also gets a toast, and any dialog already
     * showing is replaced.
     */
    public void showAlertSaveFailed(String eventLabel, int errorCode){
        final String message = getResources().getString(com.android.camera2.R.string.fail_save_gallery_message, errorCode);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mIsPaused){
                    Toast toast = Toast.makeText(CameraActivity.this, message, Toast.LENGTH_SHORT);
                    toast.show();
                }

                // Keeps at most one save-failure dialog on screen.
                if(mAlertDialog != null && mAlertDialog.isShowing()) mAlertDialog.dismiss();
                mAlertDialog = new AlertDialog.Builder(CameraActivity.this)
                        .setMessage(message)
                        .setPositiveButton(com.android.camera2.R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both the OK and cancel paths clear the reference, so isShowing
                                // checks never act on a dialog that has already closed.
                                mAlertDialog = null;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mAlertDialog = null;
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Uses commit, so it must run before the activity's state is saved.
     */
    public void removeAfterCapture(){
        PhotoViewFragment fragment = getAfterCaptureFragment();
        if(fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment).commit();
            mPhotoViewFragment = null;
        }
    }

    /**
     * Holds the fragment from the moment it is added until saveDone; the add is committed
     * asynchronously, so findFragmentByTag can still return null in that window.
     */
    PhotoViewFragment mPhotoViewFragment;

    /**
     * Ignored once the activity is destroyed or finishing, and does nothing while an after-capture
     * fragment already exists; otherwise it blocks the preview and adds a new fragment.
     */
    public void goToAfterCapture(Uri sourceUri, Bitmap bitmap, boolean isAutoSave, boolean isMultiFilter, int col, int row) {
        if(mIsDestroyed || isFinishing()) {
            return;
        }

        AppUtil.debugLog(TAG, "goToAfterCapture");

        PhotoViewFragment fragment = getAfterCaptureFragment();

        if(fragment == null) {
            mCurrentModule.setPreviewBlocked(true);
            // Edit mode 1 is used for a multi-cell grid without multi filter.
            int editMode = 0;
            // Example: col=2, row=2 without multi filter gives 4 > 1 and edit mode 1; col=1, row=1
            // or any multi-filter capture gives 0.
            if(!isMultiFilter && col * row > 1) {
                editMode = 1;
            }
            fragment = PhotoViewFragment.newInstance(this, sourceUri, bitmap, isAutoSave, editMode, col, row);
            fragment.setOrientation(mLastRawOrientation);
            mPhotoViewFragment = fragment;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.after_capture_fragment, fragment, AFTER_CAPTURE_FRAGMENT);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Passes the saved URI to the attached fragment, or to the pending one if its add has not
     * executed yet, then always drops the pending reference.
     */
    public void saveDone(Uri uri) {
        if(mIsDestroyed || isFinishing()) {
            return;
        }
        PhotoViewFragment f = getAfterCaptureFragment();
        if(f != null){
            f.setSaveUri(uri);
        } else if(mPhotoViewFragment != null) {
            mPhotoViewFragment.setSaveUri(uri);
        }
        mPhotoViewFragment = null;
    }

    public boolean isAutoRotateScreen() {
        return mAutoRotateScreen;
    }

    /**
     * Without storage permission the stored value is 3000001, one byte above the low-space
     * threshold, so no low-space hint appears.
     */
    protected void updateStorageSpace() {
        if(PermissionManager.checkSelfPermission(this, PermissionManager.RequestPermission.EXTERNAL_STORAGE)) {
            mStorageSpaceBytes = Storage.getAvailableSpace();
        } else {
            mStorageSpaceBytes = 3000001L;
        }
    }

    protected long getStorageSpaceBytes() {
        return mStorageSpaceBytes;
    }

    protected void updateStorageSpaceAndHint() {
        updateStorageSpace();
        updateStorageHint(mStorageSpaceBytes);
    }

    /**
     * The special storage states are checked before the threshold, so each gets its own message
     * even if its value would also pass the low-space test; example: 2500000 bytes gives 2500000 /
     * 1000000 = 2 and the text ends with "(2MB)".
     */
    protected void updateStorageHint(long storageSpace) {
        String message = null;
        if (storageSpace == Storage.UNAVAILABLE) {
            message = getString(R.string.no_storage);
        } else if (storageSpace == Storage.PREPARING) {
            message = getString(R.string.preparing_sd);
        } else if (storageSpace == Storage.UNKNOWN_SIZE) {
            message = getString(R.string.access_sd_fail);
        } else if (storageSpace <= 3000000L) {
            message = getString(R.string.spaceIsLow_content)
                    + "(" + storageSpace / (1000 * 1000) + "MB)";
        }

        // One hint is created and then reused with new text; when there is nothing to report, it
        // is cancelled and released.
        if (message != null) {
            if (mStorageHint == null) {
                mStorageHint = OnScreenHint.makeText(this, message);
            } else {
                mStorageHint.setText(message);
            }
            mStorageHint.show();
        } else if (mStorageHint != null) {
            mStorageHint.cancel();
            mStorageHint = null;
        }
    }

    /**
     * Static and registered on the application context, so it stays registered after this activity
     * is destroyed.
     */
    private static BroadcastReceiver sScreenOffReceiver;

    // Marks the next start as the first one after the screen turned off.
    private static class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            sFirstStartAfterScreenOn = true;
        }
    }

    // Closes the secure camera when the screen turns off.
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ends only this activity; the static receiver keeps tracking screen-off on its own.
            finish();
        }
    };

    /**
     * Filled by mConnection when the service connects and set to null on disconnect.
     */
    private MediaSaveService mMediaSaveService;

    private PhotoModule mCurrentModule;

    /**
     * The cast to LocalBinder only works when the service runs in this process; the connected
     * service is passed straight to the module.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder b) {
            AppUtil.debugLog(TAG, "onServiceConntected, MediaSaveService");
            mMediaSaveService = ((MediaSaveService.LocalBinder)b).getService();

            mCurrentModule.onMediaSaveServiceConnected(mMediaSaveService);
        }

        public void onServiceDisconnected(ComponentName className) {
            AppUtil.debugLog(TAG, "onServiceDisconnected, MediaSaveService");
            if(mMediaSaveService != null) {
                // Clears the service's listener before the reference is dropped.
                mMediaSaveService.setListener(null);
                mMediaSaveService = null;
            }
        }
    };

    /**
     * Stores the result code in a field as well as setting it on the activity.
     */
    protected void setResultEx(int resultCode) {
        mResultCodeForTesting = resultCode;
        setResult(resultCode);
    }

    /**
     * Same as the one-argument form, but also keeps the result intent.
     */
    protected void setResultEx(int resultCode, Intent data) {
        mResultCodeForTesting = resultCode;
        mResultDataForTesting = data;
        setResult(resultCode, data);
    }

    private int mResultCodeForTesting;
    private Intent mResultDataForTesting;

    public boolean isSecureCamera() {
        return mSecureCamera;
    }

    private final int DEFAULT_SYSTEM_UI_VISIBILITY = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * Null under a theme with no action bar.
     */
    private ActionBar mActionBar;
    private boolean mIsDestroyed;
    /**
     * Refreshed from the system auto-rotate setting on each resume that passes the permission
     * check.
     */
    private boolean mAutoRotateScreen;
    private View mCameraModuleRootView;
    private MyOrientationEventListener mOrientationListener;
    /**
     * Null while no storage hint is shown.
     */
    private OnScreenHint mStorageHint;

    // The degrees of the device rotated clockwise from its natural orientation.
    private int mLastRawOrientation;

    /**
     * Main-thread handler created in onCreate; it carries the delayed action-bar hide.
     */
    private Handler mMainHandler;

    private void showAppLaunchDialog(){
        boolean isDontRemind = AppSettings.readAppLaunchPopupIsDontRemind(this);
        if(!isDontRemind) {
            mDialog = new NativeDialog(this);
            mDialog.setMainImage(R.drawable.popup_pinkiecam_sale, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppSettings.linkToTopBanner(CameraActivity.this);
                    AnalyticsTrackers.sendEvent("AD - PinkieCam link clicked"
                            , "LauncherPopup", AppAccount.getUserId());
                }
            });
            mDialog.setOnButtonLeftClickListener(com.android.camera2.R.string.dont_remind, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppSettings.writeAppLaunchPopupIsDontRemind(CameraActivity.this, true);
                    mDialog.cancel();
                }
            });
            mDialog.setOnButtonRightClickListener(com.android.camera2.R.string.go_to_the_page, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppSettings.linkToTopBanner(CameraActivity.this);
                    AppAccount.getUserId();
                }
            });
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mDialog = null;
                }
            });
            mDialog.show();
        }

    }

    /**
     * Save-failure dialog; cleared on OK, on cancel and in onDestroy.
     */
    private AlertDialog mAlertDialog;
    /**
     * Dismissed and cleared in onPause.
     */
    private NativeDialog mDialog;

    /**
     * Request code for PermissionActivity; its result is handled first in onActivityResult.
     */
    public static final int REQ_CODE_CAMERA_PERMMISSION = 3000;

    /**
     * Each failure records a usage event and then shows an error and finishes the activity through
     * CameraUtil.
     */
    private CameraManager.CameraOpenErrorCallback mCameraOpenErrorCallback =
            new CameraManager.CameraOpenErrorCallback() {
                @Override
                public void onCameraDisabled(int cameraId) {
                    UsageStatistics.onEvent("Camera", "OpenFailure", "security");
                    CameraUtil.showErrorAndFinish(CameraActivity.this, R.string.camera_disabled);
                }

                @Override
                public void onDeviceOpenFailure(int cameraId) {
                    UsageStatistics.onEvent("Camera", "OpenFailure", "open");
                    CameraUtil.showErrorAndFinish(CameraActivity.this, R.string.cannot_connect_camera);
                }

                @Override
                public void onReconnectionFailure(CameraManager mgr) {
                    UsageStatistics.onEvent("Camera", "OpenFailure", "reconnect");
                    CameraUtil.showErrorAndFinish(CameraActivity.this, R.string.cannot_connect_camera);
                }
            };

    /**
     * Returns the same callback instance on every call.
     */
    public CameraManager.CameraOpenErrorCallback getCameraOpenErrorCallback() {
        return mCameraOpenErrorCallback;
    }

    /**
     * Created in onCreate, then paused, resumed and destroyed along with the activity.
     */
    private AdMixerInterface mAdMixer;
    /**
     * Returns the mixer's answer, where true means an exit dialog now takes the back press; with
     * no mixer it returns false, so the back press proceeds.
     */
    private boolean showCloseAd() {
        if(mAdMixer != null) {
            return mAdMixer.showExitDialog();
        }
        return false;
    }
}
