/*
 * Keeps exit-dialog ads from several networks preloaded and shows one when the user leaves. All
 * units sit in mAdQueue in a fixed priority order. Loading runs on a private HandlerThread through
 * mLoadAd, which refills mLoadQueue when mIsNeedFillQueue is set and then asks one unit at a time
 * to load until mMinAdCount units report loaded. A failed load advances to the next queued unit,
 * while an empty queue or missing network schedules a retry; onPause clears everything scheduled.
 * showExitDialog picks the first loaded unit by priority, then a previously loaded ad, and
 * otherwise a default dialog.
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

public class AdBalanceMixer implements AdMixerInterface, AdUnit.OnAdListener {
    /**
     * Retry delay used after a full pass through the load queue produced no request.
     */
    private static final long REQUEST_AD_INTERVAL = 30 * 1000; // 30 sec
    /**
     * Shorter retry delay used while the device reports no network.
     */
    private static final long REQUEST_AD_INTERVAL_NETWORK_ERROR = 10 * 1000; // 10 sec

    private Activity mActivity;

    private AdUnit mAdMobUnit;
    private AdUnit mFacebookUnit;
    private AdUnit mTnkUnit;
    private AdUnit mExelBidUnit;


    private static final String TAG = "AdBalanceMixer";
    private boolean DEBUG_LOG = false;
    /**
     * When true, onResume posts every unloaded unit at once instead of starting the one-at-a-time
     * queue.
     */
    private boolean LOAD_TIGHT = false;

    /**
     * Every unit created by initAds, in priority order; owned here and destroyed in onDestroy.
     */
    private ArrayList<AdUnit> mAdQueue = new ArrayList<>();
    /**
     * Units still to try in the current round, consumed from the front by loadAdInQueue.
     */
    private ArrayList<AdUnit> mLoadQueue = new ArrayList<>();

    /**
     * Set by startLoadExitAd and cleared by loadNextAd. A scheduled round therefore starts with a
     * refill, while a post after a failure continues the current queue.
     */
    private boolean mIsNeedFillQueue = false;

    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private boolean mIsShowFacebookFirst = true;
    /**
     * With 1, the loader stops as soon as any single unit is loaded.
     */
    private int mMinAdCount = 1;
    private int mLoadFailedCount = 0;

    private AdDefaultDialog mDefaultCloseDialog;

    public AdBalanceMixer(Activity activity) {
        this(activity, true);
    }
    public AdBalanceMixer(Activity activity, boolean showFacebookFirst) {
        mActivity = activity;
        mIsShowFacebookFirst = showFacebookFirst;

        // Load work is posted to this background looper rather than to the activity's thread.
        mHandlerThread = new HandlerThread("AdBalanceMixer");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        initAds();
    }

    /**
     * The resulting mAdQueue order is ExelBid, then Facebook before Tnk when mIsShowFacebookFirst
     * is set (reversed otherwise), then AdMob. The Tnk unit exists only when AppUtil.isKorean
     * returns true.
     */
    public void initAds() {
        mAdMobUnit = new AdMobUnit(mActivity, this);
        mFacebookUnit = new AdFacebookUnit(mActivity, this);
        mExelBidUnit = new AdExelBidUnit(mActivity, this);

        if(AppUtil.isKorean(mActivity)) {
            mTnkUnit = new AdTnkUnit(mActivity, this);
        }

        if(mExelBidUnit != null) {
            mAdQueue.add(mExelBidUnit);
        }

        if(mIsShowFacebookFirst) {
            if(mFacebookUnit != null) {
                mAdQueue.add(mFacebookUnit);
            }
            if(mTnkUnit != null) {
                mAdQueue.add(mTnkUnit);
            }
        } else {
            if(mTnkUnit != null) {
                mAdQueue.add(mTnkUnit);
            }
            if(mFacebookUnit != null) {
                mAdQueue.add(mFacebookUnit);
            }
        }

        if(mAdMobUnit != null) {
            mAdQueue.add(mAdMobUnit);
        }
    }

    @Override
    public void onLoaded(AdUnit unitAd) {
    }

    /**
     * A failure moves straight on to the next unit in mLoadQueue. A success gets no follow-up, so
     * the chain stops until the next startLoadExitAd.
     */
    @Override
    public void onLoadFailed(AdUnit unitAd) {
        loadNextAd();
    }

    /**
     * Closing a unit's dialog starts a fresh round to replace the ad.
     */
    @Override
    public void onDialogCanceled(AdUnit unitAd) {
        startLoadExitAd();
    }

    @Override
    public void onClicked(AdUnit unitAd) {
        debugLog("onClicked");
    }

    /**
     * Nulling mHandler turns later scheduling calls into no-ops, since each one checks it before
     * posting.
     */
    @Override
    public synchronized void onDestroy() {
        debugLog("onDestroy");
        for (AdUnit unitAd : mAdQueue) {
            if(unitAd != null) {
                unitAd.onDestroy();
            }
        }
        mAdQueue.clear();

        mHandler = null;
        if(mHandlerThread != null) {
            mHandlerThread.quit();
        }
        mHandlerThread = null;

    }

    /**
     * Cancelling the units and clearing the queue means no load runs while the activity is in the
     * background; onResume restarts loading.
     */
    @Override
    public void onPause() {
        debugLog("onPause");

        for (AdUnit unitAd : mAdQueue) {
            if(unitAd != null) {
                unitAd.onPause();
                unitAd.cancel();
            }
        }

        if(mDefaultCloseDialog != null && mDefaultCloseDialog.isShowing()) {
            mDefaultCloseDialog.dismiss();
        }

        clearLoadQueue();
    }

    @Override
    public void onResume() {
        debugLog("onResume");
        for (AdUnit unitAd : mAdQueue) {
            if(unitAd != null) {
                unitAd.onResume();
            }
        }
        // With no network the first round is delayed by 10 s; otherwise it starts at once.
        if(NetworkUtil.isNetworkAvailable(mActivity)) {
            if(LOAD_TIGHT) {
                loadAllAds();
            } else {
                startLoadExitAd();
            }
        } else {
            Log.e(TAG, "network is not available, try again after " + REQUEST_AD_INTERVAL_NETWORK_ERROR);
            startLoadExitAd(REQUEST_AD_INTERVAL_NETWORK_ERROR);
        }
    }

    /**
     * loadAllAds posts units directly as runnables, so each unit is removed along with mLoadAd.
     */
    private synchronized void clearLoadQueue() {
        mLoadQueue.clear();
        if(mHandler != null) {
            if(mLoadAd != null) {
                mHandler.removeCallbacks(mLoadAd);
            }
            for (AdUnit unitAd : mAdQueue) {
                if(unitAd != null) {
                    mHandler.removeCallbacks(unitAd);
                }

            }
        }
    }

    private void addLoadQueue(AdUnit unitAd) {
        if(!mLoadQueue.contains(unitAd)) {
            mLoadQueue.add(unitAd);
        }
    }

    /**
     * Two passes put unloaded units ahead of loaded ones while keeping priority order within each
     * group, and addLoadQueue skips units already queued. Example: with Facebook loaded, [ExelBid,
     * Facebook, AdMob] becomes [ExelBid, AdMob, Facebook].
     */
    private synchronized void fillLoadQueue() {
        // Add ads to load queue which has been not loaded
        for (AdUnit unitAd : mAdQueue) {
            if(unitAd != null && !unitAd.isLoaded()) {
                addLoadQueue(unitAd);
            }
        }

        // Add ads to load queue which has been loaded
        for (AdUnit unitAd : mAdQueue) {
            if(unitAd != null && unitAd.isLoaded()) {
                addLoadQueue(unitAd);
            }
        }
    }

    /**
     * Posts every unloaded unit at once, but only while fewer than mMinAdCount units are loaded.
     */
    private synchronized void loadAllAds() {
        if(mHandler != null && getLoadedCount() < mMinAdCount) {
            for (AdUnit unitAd : mAdQueue) {
                if (unitAd != null && !unitAd.isLoaded()) {
                    mHandler.post(unitAd);
                }
            }
        }
    }

    private void startLoadExitAd() {
        startLoadExitAd(0);
    }

    /**
     * Removing the pending mLoadAd first keeps at most one scheduled round, and the latest delay
     * wins.
     */
    private synchronized void startLoadExitAd(long delay) {
        debugLog("startLoadExitAd, delay " + delay);
        if(mHandler != null) {
            mIsNeedFillQueue = true;
            mHandler.removeCallbacks(mLoadAd);
            if(delay > 0) {
                mHandler.postDelayed(mLoadAd, delay);
            } else {
                mHandler.post(mLoadAd);
            }
        }

    }

    /**
     * Example: after ExelBid fails with [Facebook, AdMob] left, mLoadAd is posted without a refill
     * and tries Facebook. Once the queue is empty, a full refill is scheduled 30 s later.
     */
    private synchronized void loadNextAd() {
        mIsNeedFillQueue = false;
        if(mLoadQueue == null || mLoadQueue.isEmpty()) {
            debugLog("loadNextAd, empty");
            startLoadExitAd(REQUEST_AD_INTERVAL);
            return;
        }

        debugLog("loadNextAd");
        if(mHandler != null) {
            mHandler.removeCallbacks(mLoadAd);
            mHandler.post(mLoadAd);
        }
    }

    /**
     * Runs on mHandlerThread, since it is only ever posted to mHandler.
     */
    private Runnable mLoadAd = new Runnable() {
        @Override
        public void run() {
            if(mIsNeedFillQueue) {
                fillLoadQueue();
            }
            loadAdInQueue();
        }
    };

    private void loadAdInQueue() {
        debugLog("loadAdInQueue");
        // Check available ads is enough
        int loadedCount = getLoadedCount();
        // Example: with mMinAdCount 1 and any unit loaded, nothing is requested and no retry is
        // scheduled.
        if(loadedCount >= mMinAdCount) {
            debugLog("skip load");
            return;
        }

        // Check network is enable
        if(!NetworkUtil.isNetworkAvailable(mActivity)) {
            Log.e(TAG, "network is not available, try again after " + REQUEST_AD_INTERVAL_NETWORK_ERROR);
            startLoadExitAd(REQUEST_AD_INTERVAL_NETWORK_ERROR);
            return;
        }

        // The count and network checks run outside this lock; only the walk over the queue is
        // guarded.
        synchronized (AdBalanceMixer.this) {
            // Load one ad in queue here
            boolean requestAd = false;
            while (!mLoadQueue.isEmpty()) {
                // Load one ad in queue, next will try after get callback
                AdUnit unitAd = mLoadQueue.get(0);
                mLoadQueue.remove(0);
                // A unit whose load returns false is dropped from this round, and the next one is
                // tried immediately.
                if(unitAd != null && unitAd.load()) {
                    requestAd = true;
                    break;
                }
            }

            // No unit accepted a request, so a full refill is scheduled after 30 s.
            if(!requestAd) {
                debugLog("load queue is empty, try to load ads after " + REQUEST_AD_INTERVAL);
                startLoadExitAd(REQUEST_AD_INTERVAL);
            }
        }
    }

    /**
     * Only the first loaded unit, in the order ExelBid, Facebook, Tnk, AdMob, is asked to display.
     * If it fails, the fallback goes to previously loaded Facebook or AdMob ads and then to the
     * default popup. Always returns true.
     */
    @Override
    public boolean showExitDialog() {
        debugLog("showExitDialog");
        boolean isNativeAdShowing = false;

        // Dismissed first so a default popup still open from an earlier exit does not stay behind
        // the new ad.
        if(mDefaultCloseDialog != null && mDefaultCloseDialog.isShowing()) {
            mDefaultCloseDialog.dismiss();
        }

        if(mExelBidUnit != null && mExelBidUnit.isLoaded()){
            if(mExelBidUnit.display()) {
                isNativeAdShowing = true;
            }
        } else if(mFacebookUnit != null && mFacebookUnit.isLoaded()){
            if(mFacebookUnit.display()) {
                isNativeAdShowing = true;
            }
        } else if(mTnkUnit != null && mTnkUnit.isLoaded()) {
            if(mTnkUnit.display()) {
                isNativeAdShowing = true;
            }
        } else if(mAdMobUnit != null && mAdMobUnit.isLoaded()){
            if(mAdMobUnit.display()) {
                isNativeAdShowing = true;
            }
        }

        if(!isNativeAdShowing) {
            // find previous ad, try to show exit dialog ad which is loaded before
            if(mFacebookUnit != null && mFacebookUnit.displayPrevious()){
                isNativeAdShowing = true;
            } else if(mAdMobUnit != null && mAdMobUnit.displayPrevious()) {
                isNativeAdShowing = true;
            }

            if(!isNativeAdShowing) {
                // no ad to show in exit dialog, show the default close popup
                showDefaultClosePopup();
            }
        }
        return true;
    }

    /**
     * Counts units that report loaded and collects their tags, which are used only for the debug
     * log.
     */
    private synchronized int getLoadedCount() {
        int loadedCount = 0;
        String loadedAds = "ads = ";
        for (AdUnit unitAd : mAdQueue) {
            if(unitAd != null && unitAd.isLoaded()) {
                loadedCount++;
                loadedAds += unitAd.getTag() + " ";
            }
        }
        debugLog("ad loaded count(" + loadedCount + ") " + loadedAds);

        return loadedCount;
    }


    private void showDefaultClosePopup() {
        debugLog("showDefaultClosePopup");
        // Built once and reused on later calls, so its listeners are attached only once.
        if(mDefaultCloseDialog == null) {
            mDefaultCloseDialog = new AdDefaultDialog(mActivity);
            mDefaultCloseDialog.showAdIndicator(false);
            mDefaultCloseDialog.setIcon(R.drawable.ic_pinkie);
            mDefaultCloseDialog.setTitle(com.android.camera2.R.string.name_pinkiecam);
            mDefaultCloseDialog.setDescription(com.android.camera2.R.string.pinkiecam_intro_text);
            mDefaultCloseDialog.setMainImage(R.drawable.popup_pinkiecam_sale);
            mDefaultCloseDialog.setCallToActionButton(mActivity.getString(com.android.camera2.R.string.go_to_the_page), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // go to the app page
                    AppSettings.linkToTopBanner(mActivity);
                    AdUnit.getLabelText(mActivity);
                }
            });
            // The right button finishes the activity. dismiss does not fire the cancel listener,
            // so no reload is started.
            mDefaultCloseDialog.setOnButtonRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // quit app
                    mActivity.finish();
                    // close dialog
                    mDefaultCloseDialog.dismiss();
                }
            });
            // Fires for the back key and for the layout's close button, which calls cancel. A user
            // who stays in the app therefore triggers a new load round.
            mDefaultCloseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // request ad load again
                    startLoadExitAd();
                }
            });
        }

        mDefaultCloseDialog.show();
        AdUnit.getLabelText(mActivity);
    }

    private void debugLog(String log) {
        if(DEBUG_LOG) {
            Log.d(TAG, log);
        }
    }

}
