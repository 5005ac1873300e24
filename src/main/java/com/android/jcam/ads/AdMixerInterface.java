/*
 * Contract the activities call into: they forward resume, pause and destroy, and let the mixer
 * claim the back press.
 */
package com.android.jcam.ads;

/**
 * An exit-ad mixer as the activities drive it: the life cycle, and the back key.
 */
public interface AdMixerInterface {
    void onResume();
    void onPause();
    void onDestroy();

    /**
     * @return true when the back press was taken by an exit dialog
     */
    boolean showExitDialog();
}
