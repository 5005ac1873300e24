/*
 * An abstract base for point and filter item stores behind an optional runtime permission.
 * Subclasses supply connect, the offerwall, point lookup, purchase and the permission to ask for.
 * The public methods check that permission through PermissionManager; when it is missing they
 * request it and wait for onRequestPermissionResult, which connects first if init was deferred.
 * Cached points come from AppSettings at construction. The static helpers keep the purchased
 * filter map in AppSettings, keyed by filter id.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.camera2.R;
import com.android.jcam.AppSettings;
import com.android.jcam.PermissionManager;

import java.util.HashMap;

public abstract class FilterItemManager implements PermissionManager.PermissionResultListener {
    private static final String TAG = "FilterItemManager";

    public static final String POINT_UNIT = "케익";

    /**
     * Mutable static flags shared by every instance and subclass; DEBUG_SHOW_LOG gates debugLog.
     */
    protected static boolean TEST_MODE = false;
    protected static boolean DEBUG_SHOW_LOG = true;

    /**
     * The request codes tell onRequestPermissionResult which action asked for the permission.
     */
    private static int REQUEST_CODE_OPEN_OFFERWALL = 1000;
    private static int REQUEST_CODE_PURCHASE_ITEM = 1001;

    /**
     * Item id 0 counts as free: isPerchasedItem returns true for it without reading storage.
     */
    public static int DEFAULT_ITEM_ID = 0;
    public static int DEFAULT_ITEM_COIN = 0;

    protected Activity mActivity;
    protected ProgressDialog mProgressDialog;

    private PermissionManager mPermissionManager;
    /**
     * Starts true so getUserPoint answers from the local cache until init or a permission grant
     * has called connect.
     */
    private boolean needToConnect = true;

    /**
     * Loaded from AppSettings in the constructor; getUserPoint reports it while not connected.
     */
    protected int mRemainingPoint = 0;
    protected int mBonusPoint = 0;

    public interface OnUserPointListener {
        public abstract void OnError(String errorCode, int resourceId);
        public abstract void OnSuccess(String serverPoint, int localPoint, String bounsPoint);
    }

    public interface OnPurchaseItemListener {
        public abstract void OnSuccess(String errorCode, String errorMessage, int itemId, int itemCoin, String remainingCoin);
        public abstract void OnError(String errorCode, String errorMessage, int resourceId, int requestCoin);
        public abstract void OnNotEnoughPoint(String message, String suggestedError, int requestCoin);
    }


    protected FilterItemManager(Activity activity) {
        mActivity = activity;
        mRemainingPoint = AppSettings.readUserPoint(mActivity);
        mBonusPoint = AppSettings.readBonusUserPoint(mActivity);
        initPermissionManager();
    }

    /**
     * Calls connect only when no permission is required or it is already held. Otherwise it leaves
     * needToConnect set, and a later grant reruns init.
     */
    public void init() {
        debugLog(TAG, "init");
        // permission 확인 하고 넘어가도록
        if (mPermissionManager != null && !mPermissionManager.checkSelfPermission()) {
            needToConnect = true;
        } else {
            connect();
            needToConnect = false;
        }
    }

    protected abstract void connect();

    /**
     * With no permission manager the offerwall opens at once. Otherwise the opening waits for a
     * granted result with REQUEST_CODE_OPEN_OFFERWALL.
     */
    public void openOfferWall() {
        debugLog(TAG, "openOfferWall");
        if (mPermissionManager == null) {
            _openOfferWall();
        } else {
            mPermissionManager.checkRequiredPermissions(REQUEST_CODE_OPEN_OFFERWALL);
        }
    }

    protected abstract void _openOfferWall();

    public void getUserPoint(OnUserPointListener listener) {
        debugLog(TAG, "getUserPoint");
        if (needToConnect) {
            debugLog(TAG, "need to connect");

            // While not connected the listener gets the cached point with empty server and bonus
            // strings. If the cache holds UNKNOWN_USER_POINT, the listener is not called at all.
            if (mRemainingPoint != AppSettings.UNKNOWN_USER_POINT) {
                debugLog(TAG, "local remainig point = " + mRemainingPoint);
                if (listener != null) {
                    listener.OnSuccess("", mRemainingPoint, "");
                }
            }
        } else {
            _getUserPoint(listener);
        }
    }

    protected abstract void _getUserPoint(final OnUserPointListener listener);

    /**
     * Without the permission it only requests it with REQUEST_CODE_PURCHASE_ITEM, and
     * _purchaseItem is not called on this path.
     */
    public void purchaseItem(int filterId, int requestItemId, int itemCoin, int remainingCoin,
                                    OnPurchaseItemListener listener) {
        debugLog(TAG, "purchaseItem");

        if (mPermissionManager != null && !mPermissionManager.checkSelfPermission()) {
            mPermissionManager.checkRequiredPermissions(REQUEST_CODE_PURCHASE_ITEM);
        } else  {
            _purchaseItem(filterId, requestItemId, itemCoin, remainingCoin, listener);
        }
    }

    protected abstract void _purchaseItem(int filterId, int requestItemId, int itemCoin, int remainingCoin,
                                       OnPurchaseItemListener listener);

    /**
     * Subclasses that return null from getRequestPermission get no manager, and every permission
     * check is skipped.
     */
    private void initPermissionManager() {
        PermissionManager.RequestPermission request = getRequestPermission();

        if (request != null) {
            mPermissionManager = new PermissionManager(mActivity, request, this);
            mPermissionManager.needRationaleMessage(getRequestPermissionMessage());
        }
    }

    protected abstract PermissionManager.RequestPermission getRequestPermission();
    protected abstract int getRequestPermissionMessage();

    @Override
    public void onRequestPermissionResult(int requestCode, PermissionManager.RequestPermission permission, boolean granted) {
        debugLog(TAG, "onRequestPermissionResult, requestCode(" + requestCode + "), isGranted(" + granted + ")");
        if (granted) {
            // Connects before acting on the request, because init was deferred while the
            // permission was missing.
            if (needToConnect) {
                init();
            }
            if (requestCode == REQUEST_CODE_OPEN_OFFERWALL) {
                _openOfferWall();
            } else if (requestCode == REQUEST_CODE_PURCHASE_ITEM) {

            }
        }
    }

    public void onStart() {
    }

    public void onStop() {
    }



    /**
     * Looks only at whether filterId is a key, not at the stored item id. For example, with {5→2}
     * stored, filterId 5 and itemId 3 give true. A null or empty map gives false for any
     * non-default item.
     */
    public static boolean isPerchasedItem(Context context, int filterId, int itemId) {
        boolean isPurchased = true;
        // default item은 무료이므로 기능 제공
        if (itemId != DEFAULT_ITEM_ID) {
            HashMap<Integer, Integer> purchaseItemList = AppSettings.readPurchasedItems(context);
            if (purchaseItemList == null || purchaseItemList.isEmpty() ||
                    !purchaseItemList.containsKey(filterId)) {
                isPurchased = false;
            }
        }
        return isPurchased;
    }

    public static void updateAllFilterItems(Context context) {
    }

    /**
     * A second purchase for the same filter is logged and then overwrites the stored item id
     * before the map is written back.
     */
    public static void addPurchasedItem(Context context, int filterId, int itemId) {
        HashMap<Integer, Integer> purchaseItemList = AppSettings.readPurchasedItems(context);
        if (purchaseItemList.containsKey(filterId)) {
            Log.e(TAG, "already purchase the item, filter(" + filterId + "), item(" + purchaseItemList.get(filterId) + ")");
        }
        purchaseItemList.put(filterId, itemId);
        AppSettings.writePurchasedItems(context, purchaseItemList);
        updateAllFilterItems(context);
    }

    /**
     * Posts to the UI thread so callers on any thread can use it. A dialog is shown only when none
     * is already showing. The dialog is indeterminate and cancelable, and dismissing it keeps the
     * reference for the next isShowing check.
     */
    public void showProgress(final boolean onShow) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onShow) {
                        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                            mProgressDialog = ProgressDialog.show(mActivity, null,
                                    mActivity.getString(R.string.progress_waiting), true, true);
                        }
                    } else {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * The parameter hides the class TAG, so each caller's own tag is used.
     */
    protected void debugLog(String TAG, String text) {
        if (DEBUG_SHOW_LOG) {
            Log.d(TAG, text);
        }
    }

    /**
     * Uses getString without arguments when no format arguments are given, and formats otherwise.
     * The toast is then posted to the UI thread.
     */
    protected void showToast(int textResId, Object ... formatArgs) {
        String finalText;
        if (formatArgs == null || formatArgs.length <= 0) {
            finalText = mActivity.getResources().getString(textResId);
        } else {
            finalText = mActivity.getResources().getString(textResId, formatArgs);
        }
        showToast(finalText);
    }

    protected void showToast(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
