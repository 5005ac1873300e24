// Stand-in for the Google Mobile Ads SDK's video options (com.google.android.gms.ads.VideoOptions).
package com.google.android.gms.ads;

/**
 * Unlike the Google Mobile Ads class, this stub has no getStartMuted, so the muted setting cannot
 * be read back.
 */
public final class VideoOptions {
    private final boolean mStartMuted;

    private VideoOptions(boolean startMuted) {
        mStartMuted = startMuted;
    }

    public static final class Builder {
        private boolean mStartMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            mStartMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(mStartMuted);
        }
    }
}
