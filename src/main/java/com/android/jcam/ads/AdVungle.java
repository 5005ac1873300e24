package com.android.jcam.ads;

import android.content.Context;

import com.android.jcam.util.NetworkUtil;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

/**
 * Vungle
 */
public class AdVungle {

    private final static String TAG = "AdVungle";

    private Context mContext;
    final VunglePub vunglePub = VunglePub.getInstance();
    final String placementIdForLevel = "YOUR_VUNGLE_PLACEMENT_ID";
    /**
     * Follows the SDK's onAdPlayableChanged. It starts false, so playAd refuses until the SDK
     * reports a playable ad.
     */
    private boolean mIsAdPlayable = false;

    private VungleEventListener mListener;
    public interface VungleEventListener {
        void onAdUnavailable(String reason);
    }

    private final EventListener vungleDefaultListener = new EventListener(){
        @Override
        @Deprecated
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
            debugLog("onVideoView, isCompletedView:" + isCompletedView + ", watchedMillis:" + watchedMillis + ", duration:" + videoDurationMillis);
        }

        @Override
        public void onAdStart() {
            debugLog("onAdStart");
        }

        @Override
        public void onAdUnavailable(String reason) {
            debugLog("onAdUnavailable, reason: " + reason);

            // Forwarded only when a listener was given. A null listener is allowed.
            if (mListener != null) mListener.onAdUnavailable(reason);
        }

        @Override
        public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            debugLog("onAdEnd");
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            debugLog("onAdPlayableChanged, isAdPlayable: " + isAdPlayable);

            mIsAdPlayable = isAdPlayable;
        }
    };

    /**
     * Init and listener registration happen here. onDestroy removes the same listener instance.
     */
    public AdVungle(Context context, VungleEventListener listener) {
        mContext = context;
        mListener = listener;

        vunglePub.init(context, "YOUR_VUNGLE_APP_ID");
        vunglePub.setEventListeners(vungleDefaultListener);
    }

    /**
     * Play ad if it is playable and network is available
     * @return false if ad is not playable or network is not available
     */
    public boolean playAd() {
        boolean result = false;

        // A true result means only that playback was requested, not that the ad completed.
        if (!mIsAdPlayable || !NetworkUtil.isNetworkAvailable(mContext)) return false;

        // setup Vungle display options we want to use for this ad play
        final AdConfig overrideConfig = new AdConfig();
        overrideConfig.setOrientation(Orientation.matchVideo);
        // Sound starts muted, and the back button does not close the ad immediately.
        overrideConfig.setSoundEnabled(false);
        overrideConfig.setBackButtonImmediatelyEnabled(false);
        // override default placement reference ID with the desired placement for this play
        overrideConfig.setPlacement(placementIdForLevel);

        vunglePub.playAd(overrideConfig); // pass in per-play config options
        result = true;

        return result;
    }

    public void onPause() {
        // Pause the Vungle SDK all Vungle ad onscreen activity
        vunglePub.onPause();
    }

    public void onResume() {
        // Inform the Vungle SDK to resume all Vungle ad onscreen activity
        vunglePub.onResume();
    }

    public void onDestroy() {
        // Remove all Vungle listeners to prevent memory leak
        vunglePub.removeEventListeners(vungleDefaultListener);
    }


    /**
     * Messages are discarded.
     */
    private void debugLog(String log) {
    }
}
