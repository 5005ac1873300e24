// Stand-in for the Google Mobile Ads SDK's ad request (com.google.android.gms.ads.AdRequest).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    /** The error code a load reports when the server has no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> mTestDevices;

    private AdRequest(List<String> testDevices) {
        mTestDevices = testDevices;
    }

    public static final class Builder {
        private final List<String> mTestDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(mTestDevices));
        }
    }
}
