/*
 * Shows an AdMob ad inside an AdMobDialog, using either a banner view or a native express view.
 * init builds the dialog and its button and cancel handlers, one shared AdRequest, and the view
 * chosen by the static USE_NATIVE_EXPRESS flag. load sets the LOADING state and posts the request
 * to the UI thread. The shared mAdMobListener turns each result into an AdState and switches the
 * dialog between the ad and its default popup. display always shows the dialog, and cancelling the
 * dialog reports the cancel and starts another load.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.android.jcam.util.NetworkUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;

public class AdMob2Unit extends AdUnit {
    public static final String ADMOB_APP_ID = "YOUR_ADMOB_AD_UNIT_ID";
    private static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
	private static final String ADMOB_BANNER_ID = "YOUR_ADMOB_AD_UNIT_ID";
	/**
	 * Static and mutable, so once init switches it to true after a banner failure, every later
	 * instance of this class also takes the native express path.
	 */
	protected static boolean USE_NATIVE_EXPRESS = true;
	protected static final boolean ENABLE_ADMOB_TEST_DEVICE = false;
	
	private NativeExpressAdView mExpressAdView;
	private VideoController mVideoController;
	private com.google.android.gms.ads.AdRequest mAdRequest;
	private AdView mAdView;
	
	private long mLoadingTime;
	
	protected AdMobDialog mAdMobDialog;
	
	/**
	 * Set to true on the first successful load and never cleared here, so after one ad has arrived
	 * a later failure or lost network keeps the old ad instead of the default popup.
	 */
	private boolean mIsLoaded = false;
	public AdMob2Unit(Activity activity, OnAdListener listener) {
		super(activity, listener);
		init();
	}

	@Override
	public void init() {
		mAdMobDialog = new AdMobDialog(mActivity);
		mAdMobDialog.setOnButtonLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				debugLog("AdMob: Dialog - Left Button onClick");
				// Uses cancel() rather than dismiss() so the cancel listener below runs, reporting
				// the cancel and reloading; the right button dismisses without that path and
				// finishes the activity.
				mAdMobDialog.cancel();
			}
		});
		
		mAdMobDialog.setOnButtonRightClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				debugLog("AdMob: Dialog - Right Button onClick");
				mAdMobDialog.dismiss();
				mActivity.finish();
			}
		});
		
		mAdMobDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				debugLog("AdMob: Dialog - onCancel");
				// Reports the cancel before reloading, so the next display has a new request under
				// way.
				onDialogCanceled(AdMob2Unit.this);
				load();
			}
		});
		
		mAdRequest = new com.google.android.gms.ads.AdRequest.Builder()
		.addTestDevice("YOUR_TEST_DEVICE_ID_1")
		.addTestDevice("YOUR_TEST_DEVICE_ID_2")
		.build();
		
		// Banner path: if MobileAds.initialize throws any Error or Exception, the banner view is
		// dropped, and a null view flips the shared flag so the block below builds a native
		// express view in the same init call.
		if(USE_NATIVE_EXPRESS == false) {
			mAdView = mAdMobDialog.populateBannerAdView(ADMOB_AD_UNIT_ID);
			if(mAdView != null) {
				mAdView.setAdListener(mAdMobListener);
				try {
					MobileAds.initialize(mActivity, ADMOB_AD_UNIT_ID);
				} catch (Error e) {
					e.printStackTrace();
					mAdView = null;
				} catch (Exception e) {
					e.printStackTrace();
					mAdView = null;
				}
			}
			// Error가 발생한 경우 NativeExpress를 대신 사용하도록 한다.
			if(mAdView == null) {
				USE_NATIVE_EXPRESS = true;
			}
		}
		
		// The null check keeps an existing express view from being rebuilt if init runs again.
		if(USE_NATIVE_EXPRESS && mExpressAdView == null) {
			mExpressAdView = mAdMobDialog.populateNativeExpressAdView(ADMOB_AD_UNIT_ID);
			if(mExpressAdView != null) {
				mExpressAdView.setVideoOptions(new VideoOptions.Builder()
	                .setStartMuted(true)
	                .build());
				mVideoController = mExpressAdView.getVideoController();
				mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
					public void onVideoEnd() {
						debugLog("Video playback is finished.");
						super.onVideoEnd();
					}
				});
				mExpressAdView.setAdListener(mAdMobListener);
			}
		}
	}

	@Override
	public boolean load() {
		debugLog("load AdMob Ad");
		boolean result = false;
		// Loaded state is not checked, so a held ad can be replaced; if the dialog is showing or
		// there is no network, nothing changes and false is returned.
		if(!isLoading() && NetworkUtil.isNetworkAvailable(mActivity) && !isDialogShowing()) {
			// Set before posting, so a second call made before the runnable runs is rejected by
			// isLoading().
			setState(AdState.LOADING);
			
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(USE_NATIVE_EXPRESS) {
						if(mExpressAdView != null) {
							mExpressAdView.loadAd(mAdRequest);
							// Only used to log the elapsed load time in onAdLoaded.
							mLoadingTime = System.currentTimeMillis();
						}
					} else {
						if(mAdView != null) {
							mAdView.loadAd(mAdRequest);
							mLoadingTime = System.currentTimeMillis();
						}
					}
				}
			});
			
			result = true;
		} else {
			debugLog("AdMob ad is loading or showing");
		}
		return result;
	}

	@Override
	public boolean display() {
		boolean result = false;
		debugLog("mAdMobDialog.show");
		
		String label = getLabelText();

		// With network, a load starts only if the unit is neither loaded nor loading; without
		// network and with no ad ever received, the dialog switches to its default popup before it
		// is shown.
		if(NetworkUtil.isNetworkAvailable(mActivity)) {
			if(!isLoaded() && !isLoading()) {
				load();
			}
		} else {
			if(mIsLoaded == false) {
				mAdMobDialog.showDefaultPopup(true);
			}
		}
		mAdMobDialog.show();
		
		if(mExpressAdView != null) {
			
		}
		
		result = true;
		return result;
	}
	
	@Override
	public void cancel() {
		if(isDialogShowing()) {
			mAdMobDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		if(mExpressAdView != null) {
			mExpressAdView.resume();
		}
		if(mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		if(mExpressAdView != null) {
			mExpressAdView.pause();
		}
		if(mAdView != null) {
			mAdView.pause();
		}
	}

	@Override
	public void onDestroy() {
		if(mExpressAdView != null) {
			mExpressAdView.destroy();
		}
		if(mAdView != null) {
			mAdView.destroy();
		}
	}
	
	private boolean isDialogShowing() {
		return (mAdMobDialog != null && mAdMobDialog.isShowing());
	}
	
	private AdListener mAdMobListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			debugLog("onAdsLoaded, time: " + (System.currentTimeMillis() - mLoadingTime));
			// An ad that arrives while the dialog is visible is treated as already shown, so the
			// state goes to NO_AD instead of LOADED and the next display requests again.
			if(mAdMobDialog.isShowing()) {
				setState(AdState.NO_AD);
			} else {
				setState(AdState.LOADED);
			}
			mIsLoaded = true;
			
			if (mVideoController != null) {
				if (mVideoController.hasVideoContent()) {
					debugLog("Received an ad that contains a video asset.");
				} else {
					debugLog("Received an ad that does not contain a video asset.");
				}
			}
			// Hides the default popup so the received ad is what the dialog shows.
			mAdMobDialog.showDefaultPopup(false);			// 기본 팝업
			onLoaded(AdMob2Unit.this);
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			debugLog("AdMob: onError, error code = " + errorCode);
			// The default popup replaces the ad only if no ad has ever loaded.
			if(mIsLoaded == false) {
				mAdMobDialog.showDefaultPopup(true);			// 기본 팝업
				if(mAdMobDialog.isShowing()) {
					debugLog("no ad, show default popup, errorCode = " + errorCode);
				}
			}
			setState(AdState.NO_AD);
			switch (errorCode) {
			}
		}
		
		@Override
		public void onAdOpened() {
			debugLog("AdMob: onAdOpened");
			
			// Automatic load
			load();
			
			String label = getLabelText();
		}
	};
}
