/*
 * Checks that OnScreenHint adds only one window view however often it is shown or given new text,
 * and removes that view on cancel. Views are read from the Robolectric shadow of the activity's
 * window manager. Counts are compared with the count taken before the hint, so the activity's own
 * windows don't matter.
 */
package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnScreenHintTest {
    private static List<View> views(WindowManager wm) {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void hintStaysWithNewTextUntilCancelled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int before = views(wm).size();

        OnScreenHint hint = OnScreenHint.makeText(activity, "No storage");
        hint.show();
        hint.setText("Space is low(2MB)");
        hint.show();
        List<View> views = views(wm);
        assertEquals(before + 1, views.size());
        // The hint's view is the last one added and shows the latest text, so setText reaches a
        // hint that is already on screen.
        assertEquals("Space is low(2MB)", ((TextView) views.get(views.size() - 1)).getText().toString());

        hint.cancel();
        assertEquals(before, views(wm).size());
    }
}
