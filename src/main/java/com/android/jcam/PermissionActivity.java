/*
 * Asks for one runtime permission group and reports the outcome as its activity result. The group
 * arrives as a serializable RequestPermission extra, set by either static starter. onCreate builds
 * a PermissionManager for it, with a rationale string for CAMERA or EXTERNAL_STORAGE, and onStart
 * asks it to check. The framework's permission callback is forwarded to the manager, which answers
 * through onRequestPermissionResult; that sets RESULT_OK or RESULT_CANCELED and finishes.
 */
package com.android.jcam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.android.camera.CameraActivity;
import com.android.gallery3d.filtershow.FilterShowActivity;
import com.android.jcam.PermissionManager.PermissionResultListener;
import com.android.jcam.PermissionManager.RequestPermission;
import com.piczoo.photolab.R;

public class PermissionActivity extends Activity implements PermissionResultListener {
    private static final String TAG = "PermissionActivity";

    /**
     * Request codes for activities started from here; onActivityResult handles both.
     */
    public static final int REQ_CODE_IMAGE_CAPTURE = 1000;
    public static final int REQ_CODE_SHOW_APP_GUIDE = 1001;
    public static final String KEY_REQUEST_PERMISSION = "request_permission";
    public static final String KEY_FININISH_ACTIVITY = "finish_activity";

    private RequestPermission mRequestPermission;
    private PermissionManager mPermissionManager;

    private boolean mNeedGuideShow;

    /**
     * Started without a request code, so the caller receives no result even though one is set
     * here.
     */
    public static void startActivity(Activity activity, RequestPermission requestPermission) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(KEY_REQUEST_PERMISSION, requestPermission);
        activity.startActivity(intent);
    }

    /**
     * The caller's onActivityResult receives requestCode with RESULT_OK when the permission is
     * granted and RESULT_CANCELED otherwise.
     */
    public static void startActivityForResult(Activity activity, RequestPermission requestPermission, int requestCode) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(KEY_REQUEST_PERMISSION, requestPermission);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_permission);

        mRequestPermission = (RequestPermission) getIntent().getSerializableExtra(KEY_REQUEST_PERMISSION);
        if (mRequestPermission != null) {
            mPermissionManager = new PermissionManager(this, mRequestPermission, this);
            // Only these two groups get a rationale string set here.
            if (mRequestPermission == RequestPermission.CAMERA) {
                mPermissionManager.needRationaleMessage(com.android.camera2.R.string.permission_required_message);
            } else if (mRequestPermission == RequestPermission.EXTERNAL_STORAGE) {
                mPermissionManager.needRationaleMessage(com.android.camera2.R.string.storage_permission_message);
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the check repeats if the activity comes back from being stopped.
        mPermissionManager.checkRequiredPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_SHOW_APP_GUIDE) {
            // Only RESULT_FIRST_USER from the guide closes this screen; any other result code
            // keeps it open.
            if (resultCode == RESULT_FIRST_USER) {
                finish();
            }
        } else if (requestCode == REQ_CODE_IMAGE_CAPTURE) {
            // The capture result and its data pass through unchanged to whoever started this
            // activity.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, RequestPermission requestPermission, boolean isGranted) {
        // The result carries no data, and the activity closes whether or not the permission was
        // granted.
        if(isGranted) {
            setResult(RESULT_OK);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so the manager can match the framework's answer to its own request.
        mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private boolean isFinishActivity() {
        return getIntent().getBooleanExtra(KEY_FININISH_ACTIVITY, false);
    }

    private boolean isImageCaptureIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        return (MediaStore.ACTION_IMAGE_CAPTURE.equals(action));
    }
    public boolean isShareAction() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // A null action gives false, because equalsIgnoreCase returns false for a null argument.
        return (Intent.ACTION_SEND.equalsIgnoreCase(action) || Intent.ACTION_EDIT.equalsIgnoreCase(action));

    }

    private void goToCamera() {
        if (isImageCaptureIntent()) {
            startCameraActivity();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCameraActivity();
                }
            }, 300);
        }
    }

    private void startCameraActivity() {
        if (isFinishActivity()) {
            setResult(RESULT_OK);
            finish();
        } else if (isImageCaptureIntent()) {
            Intent intent = new Intent(getApplicationContext(), ImageCaptureActivity.class);
            intent.setAction(getIntent().getAction());
            intent.putExtras(getIntent());
            startActivityForResult(intent, REQ_CODE_IMAGE_CAPTURE);
        } else if (isShareAction()) {
            Intent intent = new Intent(getIntent());
            intent.setClass(this, FilterShowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(getIntent());
            intent.setClass(this, CameraActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
