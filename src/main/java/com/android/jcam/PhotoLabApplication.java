package com.android.jcam;

import android.app.Application;

import com.android.jcam.ads.AppAccount;
import com.milevex.macaron.analytics.AnalyticsEvent;
import com.milevex.utils.DisplayUtil;

/**
 * The app's start: runs the one-time set-up before any screen opens.
 */
public class PhotoLabApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayUtil.initialize(this);
        AppAccount.init(this);
        AnalyticsEvent.init(this);
        AppSettings.initialize(this);
    }
}
