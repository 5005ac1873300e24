/*
 * Static holder of the user's id and Korean flag, both read from AppSettings; init must run before
 * either getter because both use the stored context.
 */
package com.android.jcam.ads;

import android.content.Context;

import com.android.jcam.AppSettings;

import java.util.UUID;

/**
 * The app user's account: a user id made once and stored, and whether the user counts as Korean.
 * init() hands it the application context at start-up.
 */
public class AppAccount {
    private static Context sContext;

    public static void init(Context context) {
        // Only the application context is kept, so the static field holds no activity alive.
        sContext = context.getApplicationContext();
    }

    public static String getUserId() {
        String userId = AppSettings.readUserId(sContext);
        // An empty stored id counts as none: the first call makes a random UUID and stores it, and
        // later calls return that same id.
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString();
            AppSettings.writeUserId(sContext, userId);
        }
        return userId;
    }

    public static boolean isKorean() {
        return AppSettings.readUserKorean(sContext);
    }
}
