/*
 * Shows an ad banner inside the fragment's container, choosing between an AdMob unit and a
 * Facebook unit and falling back to a bundled image when the device is offline, when two loads
 * fail or when a refresh comes too soon. Once the view exists, onCreateView posts the public
 * refreshAd when the LOAD_AD argument is set. refreshAd checks the network and calls
 * loadFacebookAd or loadAdMob, which build their unit once per view and destroy the other. The
 * private refreshAd then throttles the request and posts the unit, a Runnable, onto the container.
 * The shared listener records success and failures in mIsLoaded and mFailedCount and switches
 * network after a failure, while lifecycle callbacks pause, resume and tear the units down.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.jcam.AppSettings;
import com.android.jcam.util.NetworkUtil;
import com.google.android.gms.ads.AdView;
import com.milevex.macaron.analytics.AnalyticsEvent;
import com.piczoo.photolab.R;

public class BannerFragment extends Fragment {

    public static final String TAG = "BannerFragment";

    /**
     * Argument key read in onCreate; when it is true, onCreateView posts a first refreshAd.
     */
    public static String LOAD_AD = "load_ad";

    /**
     * 1000 ms × 30 = 30000 ms, the shortest gap between requests once an ad has loaded.
     */
    private static final int MIN_REFRESH_INTERVAL = 1000 * 30;

    private static final String FACEBOOK_PLACEMENT_ID = "a_YOUR_FACEBOOK_PLACEMENT_ID";

    private LinearLayout adViewBannerContainer;

    /**
     * Default network choice, copied into mUseFacebookBanner in onCreate, so later changes from
     * switchAd or setFacebookPlacementId only take effect at the next onCreate.
     */
    private boolean USE_FACEBOOK_BANNER = false;

    // AdMob
    private String mAdMobUnitId = "YOUR_ADMOB_BANNER_UNIT_ID";
    AdMobBanner mAdMobBanner;

    // Facebook
    private AdFacebookBanner mFacebookBanner;
    private String mFacebookPlacementId = "YOUR_FACEBOOK_PLACEMENT_ID";

    /**
     * Set by the listener's onLoaded and cleared in onDestroyView; it gates throttling, the
     * fallback image and the switch to the other network.
     */
    private boolean mIsLoaded = false;
    private boolean isDestroyed = false;

    /**
     * Failures counted before any load succeeds; onLoaded resets it to zero.
     */
    private int mFailedCount = 0;

    /**
     * Time the last unit was queued; onResume zeroes it so the first refresh after resuming is not
     * throttled.
     */
    private long lastRequestTime = 0;

    private AdUnit.AdSize mAdSize = AdUnit.AdSize.SMALL;

    private boolean mLoadAd = false;

    /**
     * Network that refreshAd actually loads; onLoadFailed flips it to try the other one.
     */
    private boolean mUseFacebookBanner = USE_FACEBOOK_BANNER;

    public void switchAd() {
        USE_FACEBOOK_BANNER = !USE_FACEBOOK_BANNER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mLoadAd = args.getBoolean(LOAD_AD, false);
        }

        mUseFacebookBanner = USE_FACEBOOK_BANNER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        debugLog("onCreateView");
        isDestroyed = false;
        View rootView = inflater.inflate(R.layout.fragment_banner, container, false);

        adViewBannerContainer = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
        // Posting defers the first load until the container is attached, so loadAdMob reads the
        // container's width and height then.
        adViewBannerContainer.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadAd) {
                    refreshAd();
                }
            }
        });

        return rootView;
    }

    /**
     * A null or empty id changes nothing. The gallery id selects the gallery AdMob unit, the
     * "Gallery" action and SMALL size. Any other id selects the exit unit, the "Sponsor" action
     * and POPUP size, and makes Facebook the default.
     */
    public void setFacebookPlacementId(Context context, String placementId) {
        if (placementId == null || placementId.isEmpty()) {
            return;
        }
        mFacebookPlacementId = placementId;

        String galleryPlacementId = context.getString(com.android.camera2.R.string.facebook_placement_id_gallery);
        if (mFacebookPlacementId.equals(galleryPlacementId)) {
            mAdMobUnitId = context.getString(com.android.camera2.R.string.admob_gallery_banner_id);
            mEventAction = "Gallery";
            mAdSize = AdUnit.AdSize.SMALL;
        } else {
            mAdMobUnitId = context.getString(com.android.camera2.R.string.admob_exit_banner_id);
            mEventAction = "Sponsor";
            mAdSize = AdUnit.AdSize.POPUP;
            USE_FACEBOOK_BANNER = true;
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        debugLog("onInflate");
        // The TypedArray is recycled right after the one attribute is read.
        final TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, com.milevex.macaron.R.styleable.BannerFragment);

        // Null when the attribute is absent.
        CharSequence fbPlacementId = styledAttrs.getText(
                com.milevex.macaron.R.styleable.BannerFragment_banner_placement_id);
        styledAttrs.recycle();

        // Runs before onCreate, so the network choice made here is copied into mUseFacebookBanner.
        if (fbPlacementId != null) {
            setFacebookPlacementId(context, fbPlacementId.toString());
        }
    }

    @Override
    public void onDestroyView() {
        debugLog("onDestroyView");
        // Stops loadDefaultBanner from adding an image while no view exists.
        isDestroyed = true;
        // The banners are bound to this view's container, so a view made again gets new ones.
        if (mAdMobBanner != null) {
            mAdMobBanner.onDestroy();
            mAdMobBanner = null;
        }
        if (mFacebookBanner != null) {
            mFacebookBanner.onDestroy();
            mFacebookBanner = null;
        }
        // Cleared so that the next view's first refresh is not throttled and failures there can
        // switch networks.
        mIsLoaded = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mAdMobBanner != null) {
            mAdMobBanner.onDestroy();
        }

        if (mFacebookBanner != null) {
            mFacebookBanner.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        lastRequestTime = 0;

        if (mAdMobBanner != null) {
            mAdMobBanner.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Removes a unit already posted by the private refreshAd but not yet run, so no load
        // starts while paused.
        if (mFacebookBanner != null) {
            adViewBannerContainer.removeCallbacks(mFacebookBanner);
        }
        if (mAdMobBanner != null) {
            adViewBannerContainer.removeCallbacks(mAdMobBanner);
            mAdMobBanner.onPause();
        }
        super.onPause();
    }

    /**
     * Does nothing without an attached activity. With a network it loads the selected network, and
     * without one it shows the fallback image.
     */
    public void refreshAd() {

        Activity activity = getActivity();

        if (activity != null) {

            if (NetworkUtil.isNetworkAvailable(activity)) {
                if (mUseFacebookBanner) {
                    loadFacebookAd();
                } else {
                    loadAdMob();
                }
            } else {
                loadDefaultBanner();
            }
        }
    }

    private void refreshAd(final AdUnit unit) {

        debugLog("refreshAd, unit: " + (unit != null ? unit.TAG : null));

        if (unit == null) {
            Log.e(TAG, "ad unit is null!!");
            loadDefaultBanner();
            return;
        }

        // Example: an ad loaded from a request at 10000 ms and a refresh comes at 25000 ms. Then
        // 15000 < 30000, and loadDefaultBanner does nothing because mIsLoaded is true, so the
        // current ad stays.
        long now = System.currentTimeMillis();
        if (mIsLoaded && (now - lastRequestTime) < MIN_REFRESH_INTERVAL) {
            loadDefaultBanner();
            return;
        }

        if (adViewBannerContainer == null) {
            Log.e(TAG, "banner container is null");
            return;
        }

        // Inside the post, any pending copy of the unit is removed first so at most one run is
        // queued. lastRequestTime marks the queueing, not the load.
        adViewBannerContainer.post(new Runnable() {
            @Override
            public void run() {
                adViewBannerContainer.removeCallbacks(unit);
                adViewBannerContainer.post(unit);
                lastRequestTime = System.currentTimeMillis();
            }
        });
    }

    private void loadFacebookAd() {
        debugLog("loadFacebookAd");
        Activity activity = getActivity();

        if (activity == null)
            return;

        // The unit is built only once per view. Building it clears the container and destroys the
        // other network's unit, so one banner occupies it.
        if (mFacebookBanner == null && adViewBannerContainer != null) {

            adViewBannerContainer.removeAllViews();
            if (mAdMobBanner != null) {
                mAdMobBanner.onDestroy();
                mAdMobBanner = null;
            }
            mFacebookBanner = new AdFacebookBanner(
                    activity, adViewBannerContainer, mAdSize,
                    mFacebookPlacementId, mAdListener);

            mFacebookBanner.setEventAction(mEventAction);
        }

        refreshAd(mFacebookBanner);
    }

    private void loadAdMob() {
        debugLog("loadAdMob");
        Activity activity = getActivity();

        if (activity == null)
            return;

        if (mAdMobBanner == null && adViewBannerContainer != null) {

            adViewBannerContainer.removeAllViews();
            if (mFacebookBanner != null) {
                mFacebookBanner.onDestroy();
                mFacebookBanner = null;
            }
            // The AdView is sized from the container's current width and height.
            AdView adView = AdMobBanner.populateBannerAdView(
                    activity, mAdMobUnitId, mAdSize,
                    adViewBannerContainer.getWidth(),
                    adViewBannerContainer.getHeight());
            // Cleared again so the container holds only the new AdView.
            adViewBannerContainer.removeAllViews();
            adViewBannerContainer.addView(adView);

            mAdMobBanner = new AdMobBanner(activity, adView, mAdListener);
            mAdMobBanner.setEventAction(mEventAction);
            // init runs after the listener and event action are set, before the first post.
            mAdMobBanner.init();
        }

        refreshAd(mAdMobBanner);
    }

    /**
     * Adds the image only while a view exists, no ad has loaded, an activity is attached and the
     * container is empty. SMALL size shows a centre-cropped home banner and other sizes a
     * fit-centred popup image. A click opens the top banner link.
     */
    private void loadDefaultBanner() {

        debugLog("loadDefaultBanner");

        if (adViewBannerContainer == null) {
            Log.e(TAG, "banner container is null");
            return;
        }

        if (!isDestroyed && !mIsLoaded) {

            Context context = getActivity();
            if (context != null) {
                if (adViewBannerContainer.getChildCount() == 0) {
                    debugLog("show default banner");
                    ImageView mDefaultView = new ImageView(context);
                    if (mAdSize == AdUnit.AdSize.SMALL) {
                        mDefaultView.setImageResource(R.drawable.homebanner_pinkie);
                        mDefaultView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        mDefaultView.setImageResource(R.drawable.popup_pinkiecam_sale);
                        mDefaultView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    mDefaultView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = getActivity();
                            if (context != null) {
                                AppSettings.linkToTopBanner(context);
                            }
                        }
                    });
                    // The image fills the container in both directions.
                    adViewBannerContainer.addView(mDefaultView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

                    String eventLabel = mEventAction + "-Pinkie";
                    AnalyticsEvent.getLabelText(getActivity());
                }
            } else {
                String eventLabel = mEventAction + "-NoContext";
                AnalyticsEvent.getLabelText(getActivity());
            }
        } else {
            debugLog("ad banner loaded or activity destroyed");
        }
    }

    /**
     * One listener shared by both units, passed to each at construction.
     */
    private AdUnit.OnAdListener mAdListener = new AdUnit.OnAdListener() {
        @Override
        public void onLoaded(AdUnit adUnit) {
            debugLog("onLoaded: " + adUnit.TAG);
            mIsLoaded = true;
            mFailedCount = 0;
        }

        @Override
        public void onDialogCanceled(AdUnit adUnit) {
        }

        @Override
        public void onLoadFailed(AdUnit adUnit) {
            debugLog("onLoadFailed: " + adUnit.TAG);
            // Failures after a successful load are ignored, so the loaded ad stays.
            if (!mIsLoaded) {
                mFailedCount++;

                // Try the other ad network; after two failures show the default banner
                mUseFacebookBanner = !mUseFacebookBanner;

                // Example: the first failure makes the count 1, and 1 < 2, so the other network is
                // tried. A second failure makes it 2, so the container is emptied, which lets
                // loadDefaultBanner add the image.
                if (mFailedCount < 2) {
                    refreshAd();
                } else {
                    adViewBannerContainer.removeAllViews();
                    loadDefaultBanner();
                }
            }
        }

        @Override
        public void onClicked(AdUnit adUnit) {
        }
    };

    private void debugLog(String text) {
    }

    private String mEventAction = "Banner";

}
