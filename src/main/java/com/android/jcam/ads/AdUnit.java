package com.android.jcam.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.milevex.macaron.analytics.AnalyticsEvent;

/**
 * A basic ad unit for ad types like Facebook native ad and ad Dialog etc.
 */

public abstract class AdUnit implements Runnable {

    // default is false
    public static final boolean DEBUG_LOG = false;

    /**
     * 1000 * 60 * 30 = 1,800,000 ms.
     */
    public static final long DEFAULT_VALID_LIMIT_TIME = 1000 * 60 * 30; // 30 min

    /**
     * Callback interface for communication between AdUnit and AdMixer
     */
    public interface OnAdListener {
        /**
         * 이 멤버함수가 Listener로 통지될 수 있도록 AdUnit에 등록한다.
         * 이 함수의 구현 방법은 AdMob 의 AdListener과 똑같다. 즉, 광고를 로딩하면
         * onLoaded() 함수를 호출해 주고, 로딩에 실패하면 onLoadFailed() 함수를 호출해 주면 된다.
         *
         */
        void onLoaded(AdUnit unit);
        void onLoadFailed(AdUnit unit);

        /**
         * 광고 화면을 종료했을 때 발생하는 이벤트
         */
        void onDialogCanceled(AdUnit unit);

        /**
         * 광고를 클릭하면 발생하는 이벤트를 AdMixer에 알리기 위함
         * @param unit
         */
        void onClicked(AdUnit unit);
    }

    /**
     * 광고 유형(크기)
     */
    public enum AdSize {
        SMALL,
        LARGE,
        POPUP
    }

    /**
     * 광고 상태 머신
     */
    public enum AdState {
        NO_AD,      // don't have ad or bad loaded
        LOADING,    // ad is loading
        LOADED      // ad has loaded
    }

    /** 광고 상태 변수 */
    private AdState mState;

    /** ad data loaded time */
    private long mLoadedTime = 0;
    /**
     * Set by onLoaded and kept through display, which moves the state to NO_AD. Only
     * displayPrevious clears it, so it marks an ad that can be shown once more.
     */
    private boolean mIsLoaded = false;

    protected final String TAG = getClass().getSimpleName();
    protected Activity mActivity;
    protected OnAdListener mListener;

    public AdUnit(Activity activity, OnAdListener listener) {
        mActivity = activity;
        mListener = listener;

        mState = AdState.NO_AD;
    }

    public void setState(AdState state) {
        // The load time is stamped only on LOADED. Both isLoaded and displayPrevious measure
        // expiry from it.
        if (state == AdState.LOADED) mLoadedTime = System.currentTimeMillis();
        mState = state;
    }

    public boolean isNoAd() {
        return mState == AdState.NO_AD;
    }

    public boolean isLoading() {
        return mState == AdState.LOADING;
    }

    /**
     * LOADED alone is not enough. An ad loaded at time t returns false from t + 30 min, while
     * mState stays LOADED.
     */
    public boolean isLoaded() {
        boolean result = mState == AdState.LOADED;

        if (result) {
            if (isLastAdValid()) {
                return true;
            }
            debugLog("loaded time is invalid, about ms:" + (System.currentTimeMillis() - mLoadedTime));
            return false;
        }

        return result;
    }

    /**
     * 이미 loading된 광고 데이터가 유효한지 체크하는 함수
     *
     * @return 로딩 후 DEFAULT_VALID_LIMIT_TIME 이 지나지 않았으면 true
     */
    private boolean isLastAdValid() {
        long elapsedTime;
        long now = System.currentTimeMillis();
        elapsedTime = now - mLoadedTime;
        // The comparison is strict, so an age of exactly 1,800,000 ms counts as expired.
        return elapsedTime < DEFAULT_VALID_LIMIT_TIME;
    }

    /**
     * Java Thread Interface, 아래 load 함수를 실제로 수행한다.
     * 이파일미 순수 가상함수이므로, 아래 run() 을 동기로 수행할 수도 있고 (즉 load 함수를 직접 호출),
     * Thread 를 생성해서 run()을 비동기적으로 수행할 수도 있다.
     */
    @Override
    public void run() {
        // Lets a unit be posted to a Handler or run on a Thread.
        load();
    }

    /**
     * Display the previously loaded ad again if it is still valid
     * @return true if the ad was displayed
     */
    public boolean displayPrevious() {
        boolean result = false;
        debugLog("displayPrevious");

        // Needs at least one onLoaded since the last replay, and is refused while a load is in
        // progress.
        if (!isLoading() && mIsLoaded) {
            if (!isLastAdValid()) return false;

            // Cleared before display, so a given load is replayed at most once even if display
            // fails.
            mIsLoaded = false;
            AdState oldState = mState;
            long oldLoadedTime = mLoadedTime;
            // Forces LOADED so display()'s own isLoaded check passes. This also re-stamps the load
            // time to now; on failure both the old state and the old load time come back.
            setState(AdState.LOADED);
            if (display()) {
                result = true;
            } else {
                Log.e(TAG, "failed to display previous ad");
                setState(oldState);
                mLoadedTime = oldLoadedTime;
            }
        }

        return result;
    }

    public abstract void init();

    /**
     * Load the ad data
     * @return return false if do nothing
     */
    public abstract boolean load();

    /**
     * Display ad
     * @return true if the ad was displayed
     */
    public abstract boolean display();

    /**
     * Cancel the ad
     */
    public abstract void cancel();

    /**
     * A null listener is allowed. The event is then only recorded locally.
     */
    protected void onLoaded(AdUnit unit) {
        mIsLoaded = true;
        if (mListener != null) mListener.onLoaded(unit);
    }

    protected void onLoadFailed(AdUnit unit) {
        if (mListener != null) mListener.onLoadFailed(unit);
    }

    protected void onDialogCanceled(AdUnit unit) {
        if (mListener != null) mListener.onDialogCanceled(unit);
    }

    protected void onClicked(AdUnit unit) {
        if (mListener != null) mListener.onClicked(unit);
    }

    /**
     * 여기사 부터는 View 로부터 전해져 오는 이벤트를 AdUnit 으로 전달하는 부분이다.
     * 예를들어 View 에서 Resume, Pause, Destroy 등과 같은 이벤트가 발생하면 이때, AdUnit으로 전달해준다.
     * 그럼, AdUnit 에서는 각각에 필요한 처리를 해주면 된다.
     * 예를들어, AdMob 같은 경우에는, 생성된 AdMobAdUnit 을 MainActivity 에서 멤버변수로 가지고 있다가,
     * onPause 이벤트가 전달되었을때 AdMobAdUnit 로 전달을 해주면 AdMob view 를 pause 해준다.
     */
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}


    /**
     * 그 밖에 필요한 함수들 구현
     */
    // Use Adunit name as TAG
    public String getTag() { return TAG; }

    public static String getLabelText(Context context) {
        return AnalyticsEvent.getLabelText(context);
    }

    protected String getLabelText() {
        return getLabelText(mActivity);
    }

    protected void debugLog(String msg) {
        if (DEBUG_LOG) Log.d(TAG, msg);
    }

    protected static void debugLog(String tag, String msg) {
        if (DEBUG_LOG) Log.d(tag, msg);
    }
}
