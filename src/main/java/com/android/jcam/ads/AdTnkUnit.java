/*
 * Shows an ad from the TNK native ad library as an exit popup inside an AdDefaultDialog and
 * reports its progress to an AdUnit.OnAdListener. load() builds a single NativeAdItem on first
 * use, requests an ad and marks the unit LOADING. The item's callbacks then set LOADED or NO_AD
 * and notify the listener. display() uses up the loaded ad: it resets the state, fills a new
 * dialog from the item and attaches the item to the dialog's layout. cancel() or cancelling the
 * dialog detaches the item so it can be attached to the next dialog.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.tnkfactory.ad.Logger;
import com.tnkfactory.ad.NativeAdItem;
import com.tnkfactory.ad.NativeAdListener;
import com.tnkfactory.ad.TnkStyle;

/**
 *  Tnk Ad Unit
 *
 */
public class AdTnkUnit extends AdUnit {

    /**
     * Read only in init(), which the constructor calls, so changing it after construction has no
     * effect.
     */
    protected boolean TNK_ENABLE_LOGGING   = false;

    protected NativeAdItem mTnkAdItem;
    protected AdDefaultDialog mTnkDialog;

    public AdTnkUnit(Activity activity, OnAdListener listener) {
        super(activity, listener);
        init();
    }

    @Override
    public void init() {
        if (TNK_ENABLE_LOGGING)
            Logger.enableLogging(true);

        // These are static style fields of the library, so they apply to every TNK ad view in the
        // process, not only to this unit.
        TnkStyle.AdWall.showProgress = false;
        TnkStyle.AdWall.Detail.showProgress = false;
    }

    @Override
    public boolean load() {

        boolean result = false;

        debugLog("load TNK Ad");

        // A new request starts only when nothing is loading, no ad is loaded and no dialog is
        // visible; otherwise load() returns false so the mixer moves on to its next unit.
        if (!isLoading() && !isLoaded() && !isDialogShowing()) {
            if (mTnkAdItem == null) {
                // The item is created once and reused; later loads first detach it from the
                // previous dialog's layout.
                mTnkAdItem = new NativeAdItem(mActivity, 6, new NativeAdListener() {
                    // Used only to make the failure log readable.
                    public static final int FAIL_NO_AD = -1;

                    @Override
                    public void onFailure(int errCode) {
                        String msg = "onFailure, errCode = " + (errCode == FAIL_NO_AD ? "NO_AD" : errCode);
                        debugLog("TNK: " + msg);

                        // The state is set to NO_AD before the listener is notified, so the
                        // mixer's loaded count already excludes this unit.
                        setState(AdState.NO_AD);
                        onLoadFailed(AdTnkUnit.this);
                    }

                    @Override
                    public void onLoad(NativeAdItem adItem) {
                        debugLog("TNK: onLoad");
                        // Setting LOADED stamps the load time, which starts the 30-minute validity
                        // window that AdUnit.isLoaded() checks.
                        setState(AdState.LOADED);
                        onLoaded(AdTnkUnit.this);
                    }

                    @Override
                    public void onClick() {
                        debugLog("TNK: onClick");
                        getLabelText();
                    }

                    @Override
                    public void onShow() {
                        debugLog("TNK: onShow");
                        getLabelText();
                    }
                });
            } else {
                mTnkAdItem.detachLayout();
            }

            mTnkAdItem.prepareAd("app_exit_popup");
            setState(AdState.LOADING);
            // True tells the mixer a request is in flight, so it waits for a callback instead of
            // trying the next unit.
            result = true;
        } else {
            if (isLoading()) debugLog("TNK Ad, loading");
            else debugLog("TNK Ad, already loaded");
        }

        return result;
    }

    @Override
    public boolean display() {
        boolean result = false;
        if (isLoaded() && mTnkAdItem != null) {
            // The ad is marked used before it is shown, so isLoaded() is false afterwards and the
            // mixer will load a fresh one.
            setState(AdState.NO_AD);
            // A previous dialog that is still visible is dismissed before its reference is
            // replaced.
            if (isDialogShowing()) mTnkDialog.dismiss();
            mTnkDialog = new AdDefaultDialog(mActivity);
            mTnkDialog.setIcon(mTnkAdItem.getIconImage());
            mTnkDialog.setTitle(mTnkAdItem.getTitle());
            mTnkDialog.setDescription(mTnkAdItem.getDescription());
            mTnkDialog.setMainImage(mTnkAdItem.getCoverImage());

            View v = mTnkDialog.getLayout();

            // attachLayout needs a ViewGroup; with any other view the method returns false without
            // showing a dialog.
            if (v instanceof ViewGroup) {
                mTnkAdItem.attachLayout((ViewGroup) v);
            } else {
                Log.e(TAG,"failed to display, mTnkAdItem is null!!");
                return result;
            }

            mTnkDialog.setOnButtonRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    debugLog("Tnk: Dialog - Right Button " + "onClick");
                    // Dismisses and detaches before the activity finishes; dismiss() does not fire
                    // the cancel listener, so the mixer is not asked to reload.
                    cancel();
                    mActivity.finish();
                }
            });

            mTnkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or outside-touch cancellation detaches the item and lets the mixer
                    // start loading the next exit ad.
                    if (mTnkAdItem != null) mTnkAdItem.detachLayout();
                    onDialogCanceled(AdTnkUnit.this);
                }
            });

            debugLog("TNK dialog show");
            mTnkDialog.show();
            result = true;
        }

        return result;
    }

    @Override
    public void cancel() {
        // Does nothing unless the dialog is visible; detaching frees the item to be attached to a
        // later dialog.
        if (isDialogShowing()) {
            mTnkDialog.dismiss();

            if (mTnkAdItem != null) {
                mTnkAdItem.detachLayout();
            }
        }
    }

    private boolean isDialogShowing() {
        return mTnkDialog != null && mTnkDialog.isShowing();
    }
}
