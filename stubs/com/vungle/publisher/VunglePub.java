// Stand-in for the Vungle publisher SDK (com.vungle.publisher.VunglePub). No ad server is
// reachable, so no ad ever becomes playable: after init the listeners hear onAdPlayableChanged(false),
// and playAd reports onAdUnavailable, both posted to the main looper.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VunglePub {
    private static final String NO_AD = "No ad available";
    private static VunglePub sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> mListeners = new ArrayList<>();

    private VunglePub() {
    }

    public static synchronized VunglePub getInstance() {
        if (sInstance == null) sInstance = new VunglePub();
        return sInstance;
    }

    /**
     * The context and app id are ignored here, while the SDK starts up with them.
     */
    public void init(Context context, String appId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : new ArrayList<>(mListeners)) listener.onAdPlayableChanged(false);
            }
        });
    }

    public void setEventListeners(EventListener... listeners) {
        mListeners.clear();
        for (EventListener listener : listeners) mListeners.add(listener);
    }

    public void removeEventListeners(EventListener... listeners) {
        for (EventListener listener : listeners) mListeners.remove(listener);
    }

    /**
     * The config is ignored here, while the SDK plays the ad with its orientation, sound and
     * placement.
     */
    public void playAd(AdConfig config) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : new ArrayList<>(mListeners)) listener.onAdUnavailable(NO_AD);
            }
        });
    }

    /**
     * Empty here, while the SDK's onPause and onResume follow the activity's lifecycle.
     */
    public void onPause() {
    }

    public void onResume() {
    }
}
