// Stand-in for the Facebook Audience Network SDK's load error (com.facebook.ads.AdError).
package com.facebook.ads;

public class AdError {
    /** What every load reports here: no ad server is reachable, so there is no fill. */
    static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int mErrorCode;
    private final String mErrorMessage;

    AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
