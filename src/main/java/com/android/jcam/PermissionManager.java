/*
 * Asks the Android runtime for the permission group tied to one RequestPermission value and
 * reports the outcome to a PermissionResultListener. The constructor maps the enum to a fixed
 * permission array. When the activity implements SetPermissionListener, the constructor also
 * registers this object so the activity can forward onRequestPermissionsResult here.
 * checkRequiredPermissions collects the permissions not yet granted and either reports success at
 * once or requests them, optionally behind a rationale dialog set up by needRationaleMessage. The
 * result callback records which permissions were denied and whether the platform will still prompt
 * for them. When a rationale message is set and prompting is blocked, it shows a dialog pointing
 * to the app's settings before reporting failure.
 */
package com.android.jcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.android.camera.util.ApiHelper;
import com.piczoo.photolab.R;

import java.util.ArrayList;

public class PermissionManager implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Receives the request code used, the group this manager was built for, and true only when
     * every permission in the group is granted.
     */
    public interface PermissionResultListener {
        public void onRequestPermissionResult(int requestCode, RequestPermission requestPermission, boolean result);
    }

    /**
     * Each value's code doubles as the default request code passed to the platform and to
     * SetPermissionListener.
     */
    public enum RequestPermission {
        CAMERA(0),
        EXTERNAL_STORAGE(1),
        LOCATION(2),
        NASWALL(3),
        OFFERWALL(4);

        int requestCode;
        RequestPermission(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return this.requestCode;
        }
    }

    /**
     * Implemented by an activity that routes its own onRequestPermissionsResult calls to the
     * callback registered for a request code.
     */
    public interface SetPermissionListener {
        void setOnRequestPermissionResultCallback(int requestCode, ActivityCompat.OnRequestPermissionsResultCallback callback);
    }

    private Activity mActivity;
    /**
     * Set once from the enum in the constructor and fixed for the manager's life.
     */
    private String[] mRequestAllPermissions;
    /**
     * Scratch list rebuilt on each checkRequiredPermissions call, holding only the permissions
     * still missing.
     */
    private ArrayList<String> mRequiredPermissions = new ArrayList<>();
    private RequestPermission mRequestPermission;
    private PermissionResultListener mListener;
    /**
     * Set only by needRationaleMessage; it gates both the dialog shown before the request and the
     * settings dialog shown after a blocked denial.
     */
    private boolean mNeedRationale;

    /**
     * Denied permissions from the latest platform result, used to name them in the settings
     * dialog.
     */
    ArrayList<String> mDeniedPermissions = new ArrayList<>();
    /**
     * String resource for the rationale dialog; only used once needRationaleMessage has also set
     * mNeedRationale.
     */
    private int mMessageId = -1;
    /**
     * True after a result in which some denied permission no longer qualifies for a rationale;
     * reset at the start of each result.
     */
    private boolean mDontAllowRequestPermission = false;


    public PermissionManager(Activity activity, RequestPermission request, PermissionResultListener listener) {
        mActivity = activity;
        mRequestPermission = request;
        mRequestAllPermissions = getPermissionList(mRequestPermission);
        mListener = listener;
        mNeedRationale = false;
        // Registering here lets results for the enum's own code reach this object even if
        // checkRequiredPermissions(int) is never called.
        setResultCallback(mRequestPermission.getRequestCode());
    }

    public void setListener(PermissionResultListener listener) {
        mListener = listener;
    }

    /**
     * Builds a new array on each call. CAMERA also includes both storage permissions. The final
     * null is only reached for a value not listed here.
     */
    private static String[] getPermissionList(RequestPermission requestPermission) {
        String[] result = null;
        if(requestPermission == RequestPermission.CAMERA) {
            String[] CAMERA_PERMISSIONS = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            result = CAMERA_PERMISSIONS;
        } else if(requestPermission == RequestPermission.EXTERNAL_STORAGE) {
            String[] EXTERNAL_STORAGE_PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            result = EXTERNAL_STORAGE_PERMISSIONS;
        } else if(requestPermission == RequestPermission.LOCATION) {
            String[] LOCATION_PERMISSIONS = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            result = LOCATION_PERMISSIONS;
        } else if(requestPermission == RequestPermission.NASWALL) {
            String[] NASWALL_PERMISSIONS = {
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.GET_ACCOUNTS
            };
            result = NASWALL_PERMISSIONS;
        } else if(requestPermission == RequestPermission.OFFERWALL) {
            String[] OFFERWALL_PERMISSIONS = {
                    Manifest.permission.READ_PHONE_STATE
            };
            result = OFFERWALL_PERMISSIONS;
        }

        return result;
    }

    /**
     * Must be called before checkRequiredPermissions for the rationale dialog to appear.
     */
    public void needRationaleMessage(int messageId) {
        mMessageId = messageId;
        mNeedRationale = true;
    }

    /**
     * Stops at the first permission not granted. Unlike the static overload, it queries the
     * platform on every API level.
     */
    public boolean checkSelfPermission() {
        boolean result = false;
        for (String permission : mRequestAllPermissions) {
            if(ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * Below Android M it returns true without checking, since permissions there are granted at
     * install time.
     */
    public static boolean checkSelfPermission(Context context, RequestPermission requestPermission) {
        boolean result = true;
        if(ApiHelper.isMOrHigher()) {
            String[] requestAllPermissions = getPermissionList(requestPermission);
            for (String permission : requestAllPermissions) {
                if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    public boolean checkRequiredPermissions() {
        return checkRequiredPermissions(mRequestPermission.getRequestCode(), true);
    }

    /**
     * Re-registers this object under the caller's code so the activity forwards the matching
     * result here.
     */
    public boolean checkRequiredPermissions(int requestCode) {
        setResultCallback(requestCode);
        return checkRequiredPermissions(requestCode, true);
    }

    /**
     * Returns true only when nothing is missing, and in that case also tells the listener true at
     * once. A false return means a request or dialog is pending, and the answer arrives later
     * through onRequestPermissionsResult.
     */
    private boolean checkRequiredPermissions(int requestCode, boolean showPermissionAlert) {
        boolean result = true;
        // A null list counts as granted and skips the listener.
        if(mRequestAllPermissions == null) {
            return result;
        }

        // Cleared first so that permissions granted since the previous check are not requested
        // again.
        mRequiredPermissions.clear();
        for (String permission : mRequestAllPermissions) {
            if(ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                mRequiredPermissions.add(permission);
            }
        }

        if(!mRequiredPermissions.isEmpty()) {
            result = false;
            // Declared final so the dialog's cancel listener can still use it after this method
            // returns.
            final String[] requiredPermissionArray = mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]);

            // Example: a CAMERA group with only storage denied shows the dialog, then requests
            // just the two storage permissions.
            if(showPermissionAlert && mNeedRationale) {
                final int finalRequestCode = requestCode;
                new AlertDialog.Builder(mActivity)
                        .setTitle(com.android.camera2.R.string.permission_required_title)
                        .setMessage(mMessageId)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Both the back key and the close button end here, because the close
                            // button calls cancel. Dismissing the rationale therefore always leads
                            // to the platform request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ActivityCompat.requestPermissions(mActivity, requiredPermissionArray, finalRequestCode);
                            }
                        })
                        .setNeutralButton(com.piczoo.photolab.R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            } else {
                // Without a rationale the platform prompt is shown directly.
                ActivityCompat.requestPermissions(mActivity, requiredPermissionArray, requestCode);
            }

            return result;
        }

        callbackResult(requestCode, true);
        return result;
    }

    public boolean allowRequestPermission() {
        return !mDontAllowRequestPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both the flag and the list are reset so each result is judged on its own.
        mDontAllowRequestPermission = false;
        mDeniedPermissions.clear();
        // Null or empty arrays come from an interrupted request; they leave the denied list empty
        // but are reported as not granted below.
        if(permissions != null && grantResults != null) {
            // Walks grantResults by index and assumes permissions is at least as long.
            for (int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    mDeniedPermissions.add(permissions[i]);
                    // After a denial, a false rationale answer means the platform will no longer
                    // show its prompt for that permission.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i])) {
                        mDontAllowRequestPermission = true;
                    }
                }
            }
        }

        // Example: grantResults {GRANTED, GRANTED} reports true. An empty array, as from an
        // interrupted request, falls through and reports false.
        if(mDeniedPermissions.isEmpty() && grantResults != null && grantResults.length > 0) {
            callbackResult(requestCode, true);
            return;
        }

        // Only a manager with a rationale message shows the settings dialog. Its buttons report
        // false later, so no callback is made here.
        if(mNeedRationale && mDontAllowRequestPermission) {
            showNeedPermissionAlertAndFinish(requestCode, mDeniedPermissions, true);
            return;
        }

        // Reached for a plain denial, or for a blocked one when no rationale is configured.
        callbackResult(requestCode, false);
    }


    /**
     * Passes the manager's own enum rather than one derived from requestCode, so a custom code
     * still reports the construction-time group.
     */
    private void callbackResult(int requestCode, boolean result) {
        if(mListener != null) {
            mListener.onRequestPermissionResult(requestCode, mRequestPermission, result);
        }
    }

    private void setResultCallback(int requestCode){
        if(mActivity instanceof SetPermissionListener) {
            ((SetPermissionListener)mActivity).setOnRequestPermissionResultCallback(requestCode, PermissionManager.this);
        }
    }

    /**
     * Builds a comma-separated list of group names. Example: [CAMERA, READ_EXTERNAL_STORAGE] gives
     * the camera name, then ", ", then the storage name. Phone-state and accounts permissions add
     * nothing, so a list of only those yields an empty string.
     */
    private String makePermissionsText(ArrayList<String> permissions) {
        String result = "";
        if(permissions.contains(Manifest.permission.CAMERA)) {
            result = mActivity.getResources().getString(com.android.camera2.R.string.permission_name_camera);
        }
        if(permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if(result.length() > 0) {
                result += ", ";
            }
            result += mActivity.getResources().getString(com.android.camera2.R.string.permission_name_storage);
        }
        if(permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if(result.length() > 0) {
                result += ", ";
            }
            result += mActivity.getResources().getString(com.android.camera2.R.string.permission_name_location);
        }

        return result;
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it, and each button reports false
     * to the listener.
     */
    private void showNeedPermissionAlertAndFinish(final int requestCode, ArrayList<String> deniedPermissions, final boolean goToSetting) {
        String permissionsText = makePermissionsText(deniedPermissions);
        String message = mActivity.getResources().getString(com.android.camera2.R.string.permission_setting_guide, permissionsText);

        AlertDialog.Builder builder =  new AlertDialog.Builder(mActivity)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(com.piczoo.photolab.R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callbackResult(requestCode, false);
                    }
                });

        if (goToSetting) {
            builder.setNegativeButton(com.android.camera2.R.string.setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's details screen; if no activity handles that, it falls back
                    // to the general application list.
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + mActivity.getPackageName()));
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        mActivity.startActivity(intent);
                    } finally {
                        // Runs even if the fallback launch also throws, so the listener still
                        // hears false before the exception escapes.
                        callbackResult(requestCode, false);
                    }
                }
            });
        }

        builder.show();
    }
}
