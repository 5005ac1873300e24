/*
 * Builds by hand a small view tree holding only the ids SnsController looks up, then checks
 * opening and closing the share submenu, back handling, the submenu listener's calls, and the
 * share intent it starts.
 */
package com.android.jcam.submenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.piczoo.photolab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnsControllerTest {
    private Activity mActivity;
    private FrameLayout mRoot;
    private LinearLayout mMenu;
    private SnsController mController;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mRoot = new FrameLayout(mActivity);
        // The controller finds its trigger and menu by these ids, so they must match the ones it
        // searches for.
        mRoot.addView(view(R.id.btn_sns));
        mMenu = new LinearLayout(mActivity);
        mMenu.setId(R.id.submenu_sns);
        // The menu starts INVISIBLE, which is the closed state the tests begin from.
        mMenu.setVisibility(View.INVISIBLE);
        mMenu.addView(view(R.id.btn_submenu_close));
        mMenu.addView(view(R.id.btn_share));
        mRoot.addView(mMenu);
        mActivity.setContentView(mRoot);
        mController = new SnsController(mActivity, mRoot);
        // initialize hooks up the buttons, so it must run after the tree is built and before any
        // click.
        mController.initialize();
    }

    private View view(int id) {
        View v = new View(mActivity);
        v.setId(id);
        return v;
    }

    @Test
    public void triggerOpensTheMenuAndBackClosesIt() {
        List<String> calls = new ArrayList<>();
        // Each call records whether the view passed is the menu itself and whether it is being
        // shown.
        mController.setOnSubMenuListener((v, show) -> calls.add((v == mMenu) + " " + show));

        mRoot.findViewById(R.id.btn_sns).performClick();
        assertTrue(mController.isVisible());
        // Back on an open menu closes it and reports the press as handled; with the menu closed it
        // returns false, so the activity handles back.
        assertTrue(mController.onBackPressed());
        assertEquals(View.INVISIBLE, mMenu.getVisibility());
        assertFalse(mController.onBackPressed());

        mRoot.findViewById(R.id.btn_sns).performClick();
        mMenu.findViewById(R.id.btn_submenu_close).performClick();
        // Drains the looper so any call the close path posts has run before the list is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Four calls, in order: open, close by back, open, close by the close button, each with
        // the menu view.
        assertEquals("[true true, true false, true true, true false]", calls.toString());
    }

    @Test
    public void shareSendsTheUriOnlyWhenReady() {
        // The URI is only passed along, never opened, so no file has to exist.
        Uri uri = Uri.parse("content://com.piczoo.photolab.fileprovider/cache/share-temp.jpg");
        boolean[] ready = {false};
        mController.setOnShareIntentListener(new SubMenuListener.OnShareIntentListener() {
            @Override
            public Uri getShareUri() {
                return uri;
            }

            @Override
            public boolean onReadyToShare() {
                return ready[0];
            }
        });
        View share = mMenu.findViewById(R.id.btn_share);
        share.performClick();
        // While onReadyToShare returns false, a click starts nothing.
        assertNull(Shadows.shadowOf(mActivity).getNextStartedActivity());

        ready[0] = true;
        share.performClick();
        // The SEND intent is wrapped in a chooser; its type is image/jpeg and the listener's URI
        // goes in EXTRA_STREAM.
        Intent chooser = Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
