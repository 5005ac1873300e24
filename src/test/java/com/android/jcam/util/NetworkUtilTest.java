/*
 * Checks that NetworkUtil.isNetworkAvailable follows the active network's connected state and
 * returns false for a null context.
 */
package com.android.jcam.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @Test
    public void availableOnlyWhileANetworkIsConnected() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric starts with a connected active network, so the check passes before any
        // change.
        assertTrue(NetworkUtil.isNetworkAvailable(app));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // An active network that is present but disconnected still counts as unavailable.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkUtil.isNetworkAvailable(app));
        // With no active network at all the result is false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isNetworkAvailable(app));
        // A null context gives false instead of throwing.
        assertFalse(NetworkUtil.isNetworkAvailable(null));
    }
}
