// Stand-in for the Vungle publisher SDK's per-play options (com.vungle.publisher.AdConfig).
package com.vungle.publisher;

/**
 * Only stores the options, and nothing here reads them.
 */
public class AdConfig {
    private Orientation mOrientation;
    private boolean mSoundEnabled = true;
    private boolean mBackButtonImmediatelyEnabled;
    private String mPlacement;

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public void setSoundEnabled(boolean enabled) {
        mSoundEnabled = enabled;
    }

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        mBackButtonImmediatelyEnabled = enabled;
    }

    public void setPlacement(String placement) {
        mPlacement = placement;
    }
}
