/*
 * Preloads exit-popup ads from several AdUnits and shows one when showExitDialog() is called. If
 * none of them can be shown, it tries the AdMob unit and finally shows a built-in default popup.
 * Loading runs on a dedicated HandlerThread: startLoadExitAd() posts mLoadAd, which refills
 * mLoadQueue from the priority list mAdQueue and starts one unit at a time. Each unit's onLoaded
 * or onLoadFailed callback calls loadNextAd() to continue until mMinAdCount units are loaded.
 * onResume() starts loading, onPause() cancels dialogs and pending jobs, and onDestroy() stops the
 * thread. Both queues are guarded by the mixer's monitor because they are touched from the worker
 * thread and from callbacks.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;

import com.android.jcam.AppSettings;
import com.android.jcam.util.NetworkUtil;
import com.milevex.macaron.utils.AppUtil;
import com.piczoo.photolab.R;

import java.util.ArrayList;

/**
 * Two track mixer for Facebook and TNK networks
 * If both two track ads failed to load, DefaultDialog will show in instead
 */
public class AdTwoTrackMixer implements AdMixerInterface, AdUnit.OnAdListener {

    private final static String TAG = "AdTwoTrackMixer";

    // interval to try to load ads again if network is not available
    private static final long REQUEST_AD_INTERVAL_NETWORK_ERROR = 10000;
    /**
     * Retry delay used when a round ends without any unit starting a load.
     */
    private final static long REQUEST_AD_INTERVAL = 10000; // 10 sec

    private boolean DEBUG_LOG = false;

    private Activity mActivity;
    private AdUnit mAdMobUnit;
    private AdUnit mFacebookUnit;
    private AdUnit mExelBidUnit;
    private AdUnit mTnkUnit;
    private AdDefaultDialog mDefaultCloseDialog;

    /**
     * When true, onResume() posts every unloaded unit at once through loadAllAds(); when false,
     * units are loaded one at a time through the load queue.
     */
    private boolean LOAD_TIGHT = false; // default as loose
    /**
     * Fixed priority list built by initAds(). The AdMob unit is not in it. It is used to count
     * loaded ads, refill mLoadQueue and cancel units.
     */
    private ArrayList<AdUnit> mAdQueue = new ArrayList<AdUnit>();
    /**
     * Units still to try in the current round, taken from the front.
     */
    private ArrayList<AdUnit> mLoadQueue = new ArrayList<AdUnit>();

    /**
     * True makes the next run of mLoadAd start a new round by refilling the queue; loadNextAd()
     * clears it so a continuation keeps the remaining units.
     */
    private boolean mIsNeedFillQueue = false;

    // alternates which ad is shown first when both are loaded
    private boolean mIsShowFacebookFirst = true;

    /**
     * Target number of loaded units in mAdQueue; loading stops once getLoadedCount() reaches it.
     */
    private int mMinAdCount = 2;

    /** count the load failed time, after that try to load AdMob */
    private int mLoadFailedCount = 0;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Runs on the worker thread; every scheduled load step goes through this one Runnable, so
     * removeCallbacks(mLoadAd) cancels any pending step.
     */
    private Runnable mLoadAd = new Runnable() {
        @Override
        public void run() {
            // fill load queue
            if (mIsNeedFillQueue) fillLoadQueue();

            loadAdInQueue();
        }
    };

    public AdTwoTrackMixer(Activity activity) {
        this(activity, true);
    }

    public AdTwoTrackMixer(Activity activity, boolean isShowFacebookFirst) {
        mActivity = activity;
        mIsShowFacebookFirst = isShowFacebookFirst;

        // create worker thread
        mHandlerThread = new HandlerThread("AdBalanceMixer");
        // The thread must be running before getLooper() can hand back its looper for the Handler.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        initAds();
    }

    public void initAds() {
        mAdMobUnit = new AdMob2Unit(mActivity, this);
        mFacebookUnit = new AdFacebookUnit(mActivity, this);
        mExelBidUnit = new AdExelBidUnit(mActivity, this);

        // Example: a Korean locale gives the queue [ExelBid, Facebook, Tnk] with a target of 2;
        // otherwise the queue is [ExelBid, Facebook] with a target of 1.
        if (AppUtil.isKorean(mActivity)) {
            mTnkUnit = new AdTnkUnit(mActivity, this);
            mMinAdCount = 2;
        } else {
            mMinAdCount = 1;
        }

        // default priority order
        if (mExelBidUnit != null) mAdQueue.add(mExelBidUnit);
        // ExelBid always comes first; the flag only sets the initial order of the other two.
        if (mIsShowFacebookFirst) {
            if (mFacebookUnit != null) mAdQueue.add(mFacebookUnit);
            if (mTnkUnit != null) mAdQueue.add(mTnkUnit);
        } else {
            if (mTnkUnit != null) mAdQueue.add(mTnkUnit);
            if (mFacebookUnit != null) mAdQueue.add(mFacebookUnit);
        }
    }

    @Override
    public void onLoaded(AdUnit unit) {
        // Goes on with the round until mMinAdCount units are loaded.
        loadNextAd();
    }

    @Override
    public void onLoadFailed(AdUnit unit) {
        // The round goes on before the fallback check below.
        loadNextAd();

        // Admob Load try
        if (mAdMobUnit != null && !mAdMobUnit.isLoaded()) {
            if (NetworkUtil.isNetworkAvailable(mActivity)) {
                mLoadFailedCount++;
                // Example: with three units in mAdQueue, the third failure while nothing is loaded
                // posts the AdMob unit; its run() calls load() on the worker thread.
                if (mLoadFailedCount >= mAdQueue.size() && getLoadedCount() == 0) {
                    // load admob, since other ads load failed
                    mHandler.post(mAdMobUnit);
                }
            }
        }
    }

    @Override
    public void onDialogCanceled(AdUnit unit) {

        // ad closed, load next ads
        startLoadExitAd();
    }

    @Override
    public void onClicked(AdUnit unit) {
        debugLog("onClicked");
    }

    @Override
    public void onDestroy() {

        debugLog("onDestroy");
        // destroy admob
        if (mAdMobUnit != null) mAdMobUnit.onDestroy();

        // After clearing, getLoadedCount() reports 0 and no unit can be refilled into the load
        // queue.
        mAdQueue.clear();

        // destroy worker thread
        mHandlerThread.quit();
    }

    @Override
    public void onPause() {
        debugLog("onPause");

        // remove all pending jobs
        if (mAdMobUnit != null) {
            mAdMobUnit.onPause();
            // cancel() on each unit dismisses any ad dialog it is showing.
            mAdMobUnit.cancel();
        }

        for (AdUnit unit : mAdQueue) {
            if (unit != null) unit.cancel();
        }

        // dismiss previous dialog
        if (mDefaultCloseDialog != null && mDefaultCloseDialog.isShowing()) {
            mDefaultCloseDialog.dismiss();
        }

        // remove to load queue
        clearLoadQueue();
    }

    @Override
    public void onResume() {
        debugLog("onResume");

        if (mAdMobUnit != null) mAdMobUnit.onResume();

        // always refresh
        if (NetworkUtil.isNetworkAvailable(mActivity)) {

            // LOAD_TIGHT is false as initialised, so this takes the one-at-a-time path.
            if (LOAD_TIGHT) {
                loadAllAds();
            } else {
                startLoadExitAd();
            }

        } else {
            Log.e(TAG, "network is not available, try again after " + REQUEST_AD_INTERVAL_NETWORK_ERROR);
            // Without a network, a full round is scheduled after the error interval instead of
            // starting now.
            startLoadExitAd(REQUEST_AD_INTERVAL_NETWORK_ERROR);
        }
    }

    private synchronized void clearLoadQueue() {
        mLoadQueue.clear();

        // cancel job
        if (mLoadAd != null) mHandler.removeCallbacks(mLoadAd);
        for (AdUnit unit : mAdQueue) {
            // Units posted by loadAllAds() are Runnables on the same handler, so they are removed
            // one by one.
            if (unit != null) mHandler.removeCallbacks(unit);
        }
    }

    private void addLoadQueue(AdUnit unit) {
        // Keeps each unit in the round at most once.
        if (!mLoadQueue.contains(unit)) mLoadQueue.add(unit);
    }

    private synchronized void fillLoadQueue() {
        for (AdUnit unit : mAdQueue) {
            // A unit loaded more than 30 minutes ago counts as not loaded, so it is queued again.
            if (unit!= null && !unit.isLoaded()) addLoadQueue(unit);
        }
    }

    private synchronized void loadAllAds() {
        int loadedCount = getLoadedCount();

        if (loadedCount < mMinAdCount) {
            for (AdUnit unit : mAdQueue) {
                if (unit!= null && !unit.isLoaded()) mHandler.post(unit);
            }
        }
    }

    private void startLoadExitAd() {
        startLoadExitAd(0);
    }

    private synchronized void startLoadExitAd(long delay) {
        debugLog("startLoadExitAd, delay " + delay);

        // The next mLoadAd run will refill the queue; any pending run is removed first so at most
        // one is waiting.
        mIsNeedFillQueue = true;
        // remove load ad runnable from handler
        mHandler.removeCallbacks(mLoadAd);

        // try to load ad in delay
        if (delay > 0) {
            mHandler.postDelayed(mLoadAd, delay);
        } else {
            mHandler.post(mLoadAd);
        }
    }

    private synchronized void loadNextAd() {
        // Keeps the remaining queue instead of refilling it, so the unit just reported is not
        // retried in this round.
        mIsNeedFillQueue = false;

        if (mLoadQueue == null || mLoadQueue.isEmpty()) {
            debugLog("loadNextAd, empty");
            // When the round is used up, a new full round starts after REQUEST_AD_INTERVAL.
            startLoadExitAd(REQUEST_AD_INTERVAL);
            return;
        }

        debugLog("loadNextAd");
        // remove load ad runnable from handler
        mHandler.removeCallbacks(mLoadAd);
        // Posting instead of loading directly moves the next step onto the worker thread.
        mHandler.post(mLoadAd);
    }

    private void loadAdInQueue() {
        debugLog("loadAdInQueue");
        int loadedCount = getLoadedCount();

        // Once the target is met the step ends with nothing rescheduled; loading resumes only on a
        // dialog cancel or onResume().
        if (loadedCount < mMinAdCount) {
            if (NetworkUtil.isNetworkAvailable(mActivity)) {
                AdUnit unit;
                boolean isLoadSuccess = false;

                synchronized (this) {
                    // Units are popped until one's load() returns true, meaning a request is in
                    // flight and its callback will resume the round; units returning false are
                    // dropped for this round.
                    while (!mLoadQueue.isEmpty()) {

                        unit = mLoadQueue.get(0);
                        mLoadQueue.remove(0);

                        // try to load ad, if success, stop this job
                        if (unit != null) isLoadSuccess = unit.load();
                        else continue;

                        if (isLoadSuccess) break;
                    }
                }

                // No unit started a load, so no callback will come; a retry is scheduled instead.
                if (!isLoadSuccess) {
                    debugLog("load queue is empty, try to load ads after " + REQUEST_AD_INTERVAL);
                    startLoadExitAd(REQUEST_AD_INTERVAL);
                }
            } else {
                Log.e(TAG, "network is not available, try again after " + REQUEST_AD_INTERVAL_NETWORK_ERROR);
                startLoadExitAd(REQUEST_AD_INTERVAL_NETWORK_ERROR);
            }
        } else {
            debugLog("skip load");
        }
    }

    @Override
    public boolean showExitDialog() {

        boolean result = true;
        debugLog("showExitDialog");

        // dismiss previous default dialog
        if (mDefaultCloseDialog != null && mDefaultCloseDialog.isShowing()) {
            mDefaultCloseDialog.dismiss();
        }

        // Order: the ExelBid unit; then, if both the Facebook and Tnk units are loaded, alternate
        // between them; then whichever one is loaded; then AdMob; then the default popup.
        if (mExelBidUnit != null && mExelBidUnit.isLoaded()) {
            result = mExelBidUnit.display();
        } else if (mFacebookUnit != null && mFacebookUnit.isLoaded() && mTnkUnit != null && mTnkUnit.isLoaded()) {
            if (mIsShowFacebookFirst) {
                result = mFacebookUnit.display();
            } else {
                result = mTnkUnit.display();
            }
            // Example: with both loaded and the flag true, Facebook is shown and the flag turns
            // false, so Tnk goes first next time.
            mIsShowFacebookFirst = !mIsShowFacebookFirst;
        } else if (mFacebookUnit != null && mFacebookUnit.isLoaded()) {
            result = mFacebookUnit.display();
            // After showing Facebook alone, Tnk gets priority next time.
            mIsShowFacebookFirst = false;
        } else if (mTnkUnit != null && mTnkUnit.isLoaded()) {
            result = mTnkUnit.display();
            // The flag changes only if the Tnk dialog was actually shown.
            if (result) mIsShowFacebookFirst = true;
        } else {
            result = false;
        }

        // if others fail to display, show admob banner default, if possible
        if (!result && mAdMobUnit != null && mAdMobUnit.display()) {
            result = true;
        }

        // The default popup covers every case where no ad dialog or AdMob view was shown.
        if (!result) {
            showDefaultClosePopup();
        }

        // Returns true on every path.
        return true;
    }

    private int getLoadedCount() {
        String msg = "ads = ";
        int loadedCount = 0;
        for (AdUnit unit : mAdQueue) {
            if (unit != null && unit.isLoaded()) {
                loadedCount++;
                // Unit tags go only into the debug log message.
                msg += unit.getTag() + " ";
            }
        }

        debugLog("ad loaded count(" + loadedCount + ") " + msg);

        return loadedCount;
    }

    /**
     * DefaultDialog when no ad could be displayed
     */
    private void showDefaultClosePopup() {
        debugLog("showDefaultClosePopup");
        // Built once on first use and reused, so the listeners are attached only once.
        if (mDefaultCloseDialog == null) {
            mDefaultCloseDialog = new AdDefaultDialog(mActivity);
            mDefaultCloseDialog.showAdIndicator(false);
            mDefaultCloseDialog.setIcon(R.drawable.ic_pinkie);
            mDefaultCloseDialog.setTitle(com.android.camera2.R.string.name_pinkiecam);
            mDefaultCloseDialog.setDescription(com.android.camera2.R.string.pinkiecam_intro_text);
            mDefaultCloseDialog.setMainImage(R.drawable.popup_pinkiecam_sale);

            mDefaultCloseDialog.setCallToActionButton(mActivity.getString(com.android.camera2.R.string.go_to_the_page), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.linkToTopBanner(mActivity);
                    AdUnit.getLabelText(mActivity);
                }
            });

            mDefaultCloseDialog.setOnButtonRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the activity, which is the popup's exit action.
                    mActivity.finish();
                    mDefaultCloseDialog.dismiss();
                }
            });

            mDefaultCloseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the default popup restarts loading, the same as cancelling an ad
                    // dialog.
                    startLoadExitAd();
                }
            });
        }

        mDefaultCloseDialog.show();

        AdUnit.getLabelText(mActivity);
    }


    private void debugLog(String msg) {
        if (DEBUG_LOG) {
            Log.d(TAG, msg);
        }
    }
}
