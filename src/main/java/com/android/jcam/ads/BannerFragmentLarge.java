/*
 * Shows one native ad in a banner area: a Facebook ad first, an ExelBid ad if Facebook fails, and
 * a bundled default image when neither loads or there is no network. onResume calls loadAds, which
 * starts a Facebook request only when needRefresh allows it. On Facebook success inflateAd fills
 * the layout; on error the ExelBid ad is built and loaded, and its own failure falls through to
 * showDefaultBanner. The flags mIsLoading, mIsLoaded and mIsDestroyed and the time mLoadedTime are
 * shared by all these paths. They decide whether a request starts, whether the default banner may
 * appear and whether posted UI work still runs.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jcam.util.NetworkUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.altelin.exelbid.ExelBidNative;
import com.altelin.exelbid.common.ExelBidError;
import com.altelin.exelbid.common.NativeAsset;
import com.altelin.exelbid.common.NativeImageControllor;
import com.altelin.exelbid.common.NativeViewBinder;
import com.altelin.exelbid.common.OnAdNativeListener;
import com.piczoo.photolab.R;

public class BannerFragmentLarge extends Fragment {
    private static final String TAG = "BannerFragmentLarge";

    // set true for 9:1 aspect ratio
    private static final boolean USE_HSCROLL_BANNER = false;

    /**
     * Passed unchanged to the NativeAd constructor in loadFacebook.
     */
    private static final String FACEBOOK_PLACEMENT_ID = "YOUR_FACEBOOK_PLACEMENT_ID";
    /**
     * Passed unchanged to the ExelBidNative constructor in initExelBid.
     */
    private static final String EXELBID_UNIT_ID = "YOUR_EXELBID_UNIT_ID";

    /**
     * Multiplied by 1000 in needRefresh, so a shown ad is replaced only after more than 120000 ms.
     */
    private static final int REFRESH_TIMEOUT = 2 * 60;  // seconds
    /**
     * Caps the Facebook media height at a third of the screen height, for example 640 px on a 1920
     * px tall display.
     */
    private static final int SCREEN_HEIGHT_DIVISOR = 3;
    /**
     * Holds the Facebook error text while the ExelBid fallback runs. If that also fails, this text
     * is passed to showDefaultBanner instead of the ExelBid error; it is then cleared.
     */
    private String mErrorMessage;
    /**
     * mIsLoaded stays true once any network ad is shown, so later failures never replace it with
     * the default banner. onDestroyView clears it along with the ad's view.
     */
    private boolean mIsLoaded = false;
    /**
     * True from the start of a Facebook request until a load or error callback arrives. While it
     * is set, needRefresh refuses new requests and showDefaultBanner does nothing.
     */
    private boolean mIsLoading = false;
    /**
     * Milliseconds of the last shown ad. Zero is used to force the next needRefresh to pass its
     * timeout test, because the elapsed time then equals the whole current clock value.
     */
    private long mLoadedTime = 0;
    /**
     * Set once the view is gone, so Runnables posted from ad callbacks skip touching views that no
     * longer exist.
     */
    private boolean mIsDestroyed = false;

    /**
     * Receives true the first time a network ad is shown for a view, and false when the default
     * banner is shown.
     */
    public interface BannerFragmentListener {
        void onBannerLoaded(boolean isLoaded);
    }
    private BannerFragmentListener mListener;
    public void setBannerFragmentListener(BannerFragmentListener listener) {
        mListener = listener;
    }

    private View mRootView;

    private ExelBidNative mExelBidNativeAd;
    protected NativeAd mFacebookNativeAd;

    /**
     * The ad layout that both networks fill; it is also the view Facebook registers for clicks.
     */
    private ViewGroup adViewBannerContainer;

    /**
     * The AdChoices view for the current Facebook ad, kept so the next inflateAd can detach it.
     */
    private AdChoicesView adChoicesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        debugLog("onCreateView");
        mIsDestroyed = false;
        mRootView = inflater.inflate(R.layout.fragment_banner_large, container, false);
        adViewBannerContainer = (ViewGroup) mRootView.findViewById(R.id.banner_container);

        // Only registers a test device; the Facebook ad itself is created later in loadFacebook.
        initFacebook();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen can replace an ad older than the
        // refresh timeout.
        loadAds();
    }

    @Override
    public void onDestroyView() {
        // Set first so that any UI Runnable still queued by an ad callback sees it and returns.
        mIsDestroyed = true;
        // Releases the Facebook ad's click registration and resources together with the views it
        // was bound to.
        if (mFacebookNativeAd != null) {
            mFacebookNativeAd.unregisterView();
            mFacebookNativeAd.destroy();
        }
        // The ad, its request and the default banner went with the view, so a view made again
        // starts with nothing shown.
        mIsLoaded = false;
        mIsLoading = false;
        mDefaultBannerView = null;
        super.onDestroyView();
    }

    private void initFacebook() {
        AdFacebookUnit.addTestdDevice();

    }

    /**
     * Builds the ExelBid ad and its callbacks once; the null check makes later Facebook errors
     * reuse the same instance. It has no effect before onCreateView has found the container.
     */
    private void initExelBid() {
        if (adViewBannerContainer != null && mExelBidNativeAd == null) {
            mExelBidNativeAd = new ExelBidNative(getActivity(), EXELBID_UNIT_ID, new OnAdNativeListener() {
                @Override
                public void onFailed(ExelBidError error) {
                    String errorMessage = (error != null ? error.toString() : "O null");
                    debugLog("ExelBid: onFailed, " + errorMessage);
                    // Clears the flag that Facebook's onError already cleared, so that
                    // showDefaultBanner is not blocked by it.
                    mIsLoading = false;
                    // A network ad already on screen is kept, and the failure only ends this
                    // attempt.
                    if (!mIsLoaded) {
                        // The Facebook error saved in onError wins; the ExelBid error is used only
                        // when none was saved.
                        if (mErrorMessage == null || mErrorMessage.length() == 0) {
                            mErrorMessage = "Onnuri:" + errorMessage;
                        }
                        showDefaultBanner(mErrorMessage);
                        mErrorMessage = null;
                    }
                }

                @Override
                public void onShow() {
                    debugLog("ExelBid: onShow");
                    AdUnit.getLabelText(getActivity());
                }

                @Override
                public void onClick() {
                    debugLog("ExelBid: onClick");
                    AdUnit.getLabelText(getActivity());
                    // Zeroing the load time makes needRefresh pass its timeout test, so the click
                    // starts a fresh Facebook request.
                    mLoadedTime = 0;
                    loadAds();
                }

                @Override
                public void onLoaded() {
                    debugLog("ExelBid: onLoaded");
                    // Captured before the flag changes, so the listener is told only when this is
                    // the first network ad for the view.
                    final boolean wasLoaded = mIsLoaded;
                    mIsLoading = false;
                    mIsLoaded = true;
                    mLoadedTime = System.currentTimeMillis();
                    Activity activity = getActivity();
                    // The callback may come after the screen has closed. The Runnable checks
                    // mIsDestroyed again because the view can be destroyed between posting and
                    // running.
                    if (activity != null && !activity.isFinishing() && !mIsDestroyed) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsDestroyed) {
                                    if (adViewBannerContainer != null) {
                                        View mainImage = adViewBannerContainer.findViewById(R.id.native_main_image);
                                        if (mainImage != null) {
                                            mainImage.setVisibility(View.VISIBLE);
                                        }
                                        // hide facebook social context
                                        showAdSocialContext(false);
                                        if (mExelBidNativeAd != null) {
                                            mExelBidNativeAd.show();
                                        }
                                    }

                                    if (mListener != null && !wasLoaded) {
                                        mListener.onBannerLoaded(true);
                                    }

                                }
                            }
                        });
                    }
                    // Drops any saved Facebook error, so a later ExelBid failure reports its own
                    // message.
                    mErrorMessage = null;
                }
            });

            mExelBidNativeAd.setNativeImageController(new NativeImageControllor() {
                @Override
                public Bitmap mainImageDisplay(Bitmap bitmap, int width, int height) {
                    debugLog("ExelBid: mainImageDisplay");
                    // The main image arriving is taken as the ExelBid ad being ready to show, so
                    // the default image is hidden and the sponsored label is shown.
                    hideDefaultBanner();
                    return bitmap;
                }

                @Override
                public Bitmap iconImageDisplay(Bitmap bitmap, int width, int height) {
                    debugLog("ExelBid: iconImageDisplay");
                    // Bitmaps that are null or have a non-positive size are returned unchanged,
                    // and the icon view keeps its visibility.
                    if (bitmap != null && width > 0 && height > 0) {
                        ImageView iconImages = (ImageView) adViewBannerContainer.findViewById(R.id.native_ad_icon);
                        if (iconImages != null) {
                            iconImages.setVisibility(View.VISIBLE);
                        }
                        bitmap = Utils.getRoundedCornerBitmap(getContext(), bitmap, 10, width, height, false, false, false, false);
                    }
                    return bitmap;
                }
            });

            // With the standard layout the request needs a main image, since the banner is built
            // around it.
            if (!USE_HSCROLL_BANNER) {
                mExelBidNativeAd.setRequiredAsset(new NativeAsset[] {
                        NativeAsset.MAINIMAGE
                });
            }
        }
    }

    /**
     * Fills the shared container from a loaded Facebook ad and registers the container for clicks.
     * It hides the ExelBid main image so the Facebook media view takes its place.
     */
    private void inflateAd(NativeAd nativeAd) {
        if (adViewBannerContainer != null) {
            View mainImage = adViewBannerContainer.findViewById(R.id.native_main_image);
            if (mainImage != null) {
                mainImage.setVisibility(View.GONE);
            }
            adViewBannerContainer.setVisibility(View.VISIBLE);
            ViewGroup adView = adViewBannerContainer;

            // Made again for each ad, as it is bound to its ad; the previous one is removed so
            // repeated loads do not stack AdChoices icons. Without a dedicated holder it goes first
            // in the container.
            if (adChoicesView != null) {
                ((ViewGroup) adChoicesView.getParent()).removeView(adChoicesView);
                adChoicesView = null;
            }
            if (adChoicesView == null) {
                Context context = getContext();
                if (context != null) {
                    adChoicesView = new AdChoicesView(getContext(), nativeAd, true);
                    ViewGroup adChoiceContainer = (ViewGroup) adView.findViewById(R.id.native_ad_choice_container);
                    if (adChoiceContainer != null) {
                        adChoiceContainer.addView(adChoicesView);
                    } else {
                        adView.addView(adChoicesView, 0);
                    }
                }
            }
            if (adChoicesView != null) {
                adChoicesView.setVisibility(View.VISIBLE);
            }

            // Create native UI using the ad metadata.
            ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
            TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
            MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
            TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
            TextView nativeAdCallToAction = (TextView) adView.findViewById(R.id.native_ad_call_to_action);

            // Setting the Text
            if (nativeAdSocialContext != null) {
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdSocialContext.setVisibility(View.VISIBLE);
            }
            if (nativeAdCallToAction != null) {
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                nativeAdCallToAction.setVisibility(View.VISIBLE);
            }
            if (nativeAdTitle != null) {
                nativeAdTitle.setText(nativeAd.getAdTitle());
            }
            if (nativeAdBody != null) {
                nativeAdBody.setText(nativeAd.getAdBody());
            }

            // Download and display the ad icon.
            if (nativeAdIcon != null) {
                nativeAdIcon.setVisibility(View.VISIBLE);
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);
            }

            // Download and display the cover image.
            if (nativeAdMedia != null) {
                nativeAdMedia.setVisibility(View.VISIBLE);

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // Before layout the container width is still zero, so the screen width is used
                // instead.
                int width = (adView.getWidth() > 0 ? adView.getWidth() : displayMetrics.widthPixels);
                int height = displayMetrics.heightPixels / SCREEN_HEIGHT_DIVISOR;    // default ratio
                if (USE_HSCROLL_BANNER) {
                    // for 9:1 aspect ratio
                    height = width / 9;
                } else {
                    NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
                    if (adCoverImage != null) {
                        int coverWidth = adCoverImage.getWidth();
                        int coverHeight = adCoverImage.getHeight();
                        // Keeps the cover's aspect ratio at the chosen width. For example, width
                        // 1080 and a 1200x628 cover give 1080/1200*628 = 565.2, which becomes 565.
                        height = (int) ((double) width / coverWidth * coverHeight);
                        // The third-of-screen cap applies to tall covers. A 1000x1000 cover at
                        // width 1080 would give 1080, but on a 1920 px screen it is cut to 640.
                        height = Math.min(height, displayMetrics.heightPixels / SCREEN_HEIGHT_DIVISOR);
                    }
                }
                nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                nativeAdMedia.setNativeAd(nativeAd);
            }

            // Register the whole ad view to listen for clicks.
            nativeAd.registerViewForInteraction(adView);
        }
    }

    /**
     * Starts a Facebook request when the network is up and needRefresh allows it. Otherwise it
     * tries the default banner, which still returns at once if an ad is showing or loading.
     */
    private void loadAds() {
        if (NetworkUtil.isNetworkAvailable(getActivity()) && needRefresh()) {
            loadFacebook();
            // Set after the request starts. A callback that comes back at once on this thread
            // would have its cleared flag overwritten here.
            mIsLoading = true;
            // Zeroed while loading; onAdLoaded or onLoaded writes the real time once an ad is
            // shown.
            mLoadedTime = 0;
        } else {
            showDefaultBanner("No_network");
        }
    }

    private void loadFacebook() {
        String placementId = FACEBOOK_PLACEMENT_ID;
        // Each request replaces the field, and onAdLoaded compares against it to spot callbacks
        // from an earlier NativeAd.
        mFacebookNativeAd = new NativeAd(getActivity(), placementId);
        mFacebookNativeAd.setAdListener(mAdListener);
        mFacebookNativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    private void loadExelBid() {
        if (mExelBidNativeAd != null) {
            // The binder maps the shared layout's view ids to ExelBid assets; it is set again
            // before every load.
            mExelBidNativeAd.setNativeViewBinder(new NativeViewBinder.Builder(adViewBannerContainer)
                    .mainImageId(R.id.native_main_image)
                    .callToActionButtonId(R.id.native_ad_call_to_action)
                    .titleTextViewId(R.id.native_ad_title)
                    .iconImageId(R.id.native_ad_icon)
                    .build());
            mExelBidNativeAd.loadAd();
        }
    }

    private AdListener mAdListener = new AdListener() {

        @Override
        public void onError(Ad ad, AdError error) {
            String errorMessage = (error != null ? error.getErrorMessage() : "F null");
            debugLog("Facebook: onError, " + errorMessage);
            mIsLoading = false;
            if (!mIsLoaded) {
                // The ExelBid fallback is tried only with a network; the Facebook message is kept
                // for its failure path.
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    initExelBid();
                    loadExelBid();
                    mErrorMessage = errorMessage;
                } else {
                    showDefaultBanner(errorMessage);
                }
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            debugLog("Facebook: onAdsLoaded");
            mIsLoading = false;
            // The field now holds a newer request, so this older ad is not shown. The listener is
            // still told of success if nothing is on screen yet.
            if (mFacebookNativeAd != ad) {
                if (mListener != null && !mIsLoaded) {
                    mListener.onBannerLoaded(true);
                }
                Log.e(TAG, "Facebook: error! maybe race condition, mFacebookNativeAd:" + mFacebookNativeAd + ", ad:" + ad);
                return;
            }

            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing() && !mIsDestroyed) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsDestroyed) {
                            if (mListener != null && !mIsLoaded) {
                                mListener.onBannerLoaded(true);
                            }
                            if (mFacebookNativeAd != null) {
                                // Drops any click registration left from a previous ad before
                                // inflateAd registers the container again.
                                mFacebookNativeAd.unregisterView();
                                inflateAd(mFacebookNativeAd);
                                hideDefaultBanner();
                                // Set only after the ad is actually bound on the UI thread; the
                                // listener call above has already used the old value.
                                mIsLoaded = true;
                                mLoadedTime = System.currentTimeMillis();
                            }
                        }
                    }
                });
            }
            AdUnit.getLabelText(getActivity());
        }

        @Override
        public void onAdClicked(Ad ad) {
            debugLog("Facebook: onAdClicked");
            // Zeroing the load time lets needRefresh pass its timeout test, so a click replaces
            // the ad right away.
            mLoadedTime = 0;
            loadAds();
            AdUnit.getLabelText(getActivity());
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            debugLog("Facebook: onLoggingImpression");
        }
    };

    /**
     * Returns true when no request is running and either nothing is shown or the ad is older than
     * the timeout. For example, an ad shown 150 s ago gives 150000 > 120000, which returns true.
     */
    private boolean needRefresh() {
        long loadedTime = System.currentTimeMillis() - mLoadedTime;
        debugLog("needRefresh, loaded time: " + loadedTime);
        return !mIsLoading && (!mIsLoaded || loadedTime > REFRESH_TIMEOUT * 1000);
    }

    private void showAdSocialContext(boolean show) {
        TextView nativeAdSocialContext = (TextView) mRootView.findViewById(R.id.native_ad_social_context);
        if (nativeAdSocialContext != null) {
            nativeAdSocialContext.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shown with a network ad and hidden with the default banner.
     */
    private void showAdSponsoredText(boolean show) {
        View adSposoredView = mRootView.findViewById(R.id.native_ad_sponsored);
        if (adSposoredView != null) {
            adSposoredView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDefaultBanner() {
        showAdSponsoredText(true);
        View defaultBannerContainer = mRootView.findViewById(R.id.default_ad_container);
        if (defaultBannerContainer != null) {
            defaultBannerContainer.setVisibility(View.GONE);
        }
        if (adViewBannerContainer != null) {
            adViewBannerContainer.setVisibility(View.VISIBLE);
        }
    }

    private ImageView mDefaultBannerView;
    /**
     * Only the first successful call after onCreateView does any work, because mDefaultBannerView
     * is then set. As a result the listener hears false at most once per view, and onDestroyView
     * resets it.
     */
    private void showDefaultBanner(String errorMessage) {
        // A running request or a shown ad takes priority, and a destroyed view has nothing to draw
        // on.
        if (mIsLoading || mIsLoaded || mIsDestroyed) {
            return;
        }
        debugLog("show default banner");
        if (mDefaultBannerView == null) {
            mDefaultBannerView = (ImageView) mRootView.findViewById(R.id.default_banner);

            mDefaultBannerView.setImageResource(R.drawable.home_top_banner);
            View defaultBannerContainer = mRootView.findViewById(R.id.default_ad_container);
            if (defaultBannerContainer != null) {
                defaultBannerContainer.setVisibility(View.VISIBLE);
            }
            if (mListener != null) {
                mListener.onBannerLoaded(false);
            }
            showAdSponsoredText(false);

            if (errorMessage != null && errorMessage.length() == 0) {
            }
        }
    }

    /**
     * The body is empty, so the messages built by callers are discarded.
     */
    private void debugLog(String message) {
    }
}
