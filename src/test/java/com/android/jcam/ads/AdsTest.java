/*
 * Drives the ad units, banner fragments and ad dialogs against a paused main looper. SDK results
 * arrive as posted tasks, so each test alternates an action with idle() or single-task steps
 * before it checks anything. Callbacks are recorded as strings in mEvents and compared as a list's
 * text, so both order and count matter. Private SDK state is reached with ReflectionHelpers to
 * fire a load result by hand.
 */
package com.android.jcam.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altelin.exelbid.ExelBidNative;
import com.altelin.exelbid.ExelBidNativeMulti;
import com.altelin.exelbid.common.OnAdNativeListener;
import com.piczoo.photolab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// instrumented, so AdUnit's System.currentTimeMillis follows Robolectric's clock
@Config(instrumentedPackages = "com.android.jcam.ads")
public class AdsTest {
    private FragmentActivity mActivity;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty event list.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Records each callback as "kind:tag"; the assertions expect the tag to be the unit's simple
     * class name, e.g. "failed:AdFacebookUnit".
     */
    private final AdUnit.OnAdListener mListener = new AdUnit.OnAdListener() {
        @Override public void onLoaded(AdUnit unit) { mEvents.add("loaded:" + unit.getTag()); }
        @Override public void onLoadFailed(AdUnit unit) { mEvents.add("failed:" + unit.getTag()); }
        @Override public void onDialogCanceled(AdUnit unit) { mEvents.add("canceled:" + unit.getTag()); }
        @Override public void onClicked(AdUnit unit) { mEvents.add("clicked:" + unit.getTag()); }
    };

    @Before
    public void setUp() {
        // A plain FragmentActivity taken through setup, so fragments can be committed
        // synchronously into android.R.id.content.
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static void idle() {
        // Runs the tasks now due on the main looper, which is how posted no-fill and load results
        // reach the code under test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void largeBannerEndsOnHouseBannerWhenBothNetworksHaveNoFill() {
        BannerFragmentLarge fragment = new BannerFragmentLarge();
        List<Boolean> loaded = new ArrayList<>();
        fragment.setBannerFragmentListener(loaded::add);
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        // Facebook's no-fill is still on its way: nothing shown yet
        assertEquals(View.GONE, root.findViewById(R.id.default_ad_container).getVisibility());

        idle();   // Facebook fails, ExelBid is asked
        idle();   // ExelBid fails
        assertEquals(View.VISIBLE, root.findViewById(R.id.default_ad_container).getVisibility());
        ImageView banner = (ImageView) root.findViewById(R.id.default_banner);
        // The drawable is identified by the resource it was made from rather than by its pixels.
        assertEquals(R.drawable.home_top_banner, shadowOf(banner.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, root.findViewById(R.id.native_ad_sponsored).getVisibility());
        // Exactly one report, and it is false: the first network's failure alone does not notify
        // the listener.
        assertEquals("[false]", loaded.toString());
    }

    /** The fragment's view goes and is made again, as on a return from the back stack. */
    private void remakeView(Fragment fragment) {
        // Detach destroys the fragment's view and attach builds a new one; the fragment instance
        // and its fields are kept. commitNow applies each step before returning.
        mActivity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        mActivity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
    }

    @Test
    public void largeBannerViewMadeAgainShowsHouseBannerAgain() {
        BannerFragmentLarge fragment = new BannerFragmentLarge();
        List<Boolean> loaded = new ArrayList<>();
        fragment.setBannerFragmentListener(loaded::add);
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Settles the first view's no-fill chain first, so the second view's report is the list's
        // second entry.
        idle();
        remakeView(fragment);
        idle();   // Facebook and ExelBid have no fill for the new view either
        View root = fragment.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.default_ad_container).getVisibility());
        ImageView banner = (ImageView) root.findViewById(R.id.default_banner);
        assertEquals(R.drawable.home_top_banner, shadowOf(banner.getDrawable()).getCreatedFromResId());
        // Each view reports once, so two views give two false entries.
        assertEquals("[false, false]", loaded.toString());
    }

    @Test
    public void largeBannerTellsListenerWhenExelBidFallbackLoads() {
        BannerFragmentLarge fragment = new BannerFragmentLarge();
        List<Boolean> loaded = new ArrayList<>();
        fragment.setBannerFragmentListener(loaded::add);
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // only Facebook's no-fill, upon which ExelBid is asked
        while (ReflectionHelpers.getField(fragment, "mExelBidNativeAd") == null) {
            // Steps one task at a time so the test stops as soon as the fallback ad object exists,
            // before its own no-fill is delivered.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ExelBidNative exelBid = ReflectionHelpers.getField(fragment, "mExelBidNativeAd");
        // getField needs the exact private field names; it fails if they differ.
        OnAdNativeListener sdkListener = ReflectionHelpers.getField(exelBid, "mListener");
        sdkListener.onLoaded();   // ExelBid's ad arrives, as its SDK reports it
        idle();
        // A single true: the earlier no-fill did not put a false in front of it.
        assertEquals("[true]", loaded.toString());
    }

    @Test
    public void bannerViewMadeAgainAfterAnAdLoadedGetsBannerOfItsOwn() {
        BannerFragment fragment = new BannerFragment();
        Bundle args = new Bundle();
        args.putBoolean(BannerFragment.LOAD_AD, true);
        fragment.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // The banner is created and its load reported before the view is remade, so the new view
        // starts after an ad has loaded.
        fragment.refreshAd();   // as the view's first layout pass does: the AdMob banner is made
        fragment.mAdMobBanner.onLoaded(fragment.mAdMobBanner);   // its ad arrives, as its SDK reports it
        idle();
        remakeView(fragment);
        idle();   // AdMob and Facebook have no fill for the new view
        ViewGroup container = (ViewGroup) fragment.getView().findViewById(R.id.adViewContainer);
        // Exactly one child: the new container holds only its own house image, not the earlier
        // banner as well.
        assertEquals(1, container.getChildCount());
        ImageView banner = (ImageView) container.getChildAt(0);
        assertEquals(R.drawable.homebanner_pinkie, shadowOf(banner.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sponsorVideoIsNotPlayedWhileNothingIsPlayable() {
        // Reasons the unit reports go into mEvents; after idle nothing is playable, so playAd
        // refuses.
        AdVungle vungle = new AdVungle(mActivity, reason -> mEvents.add(reason));
        idle();
        assertFalse(vungle.playAd());
        vungle.onDestroy();
    }

    @Test
    public void exitUnitsReportNoFillAndCanLoadAgain() {
        AdUnit[] units = {new AdFacebookUnit(mActivity, mListener), new AdExelBidUnit(mActivity, mListener),
                new AdTnkUnit(mActivity, mListener), new AdMobUnit(mActivity, mListener)};
        for (AdUnit unit : units) {
            assertTrue(unit.load());
            assertTrue(unit.isLoading());
            // A second load while one is in flight returns false and starts no second request.
            assertFalse(unit.load());
        }
        idle();
        for (AdUnit unit : units) {
            // After a no-fill each unit is in NO_AD and display refuses.
            assertTrue(unit.isNoAd());
            assertFalse(unit.display());
        }
        // The failures come back in the order the loads were made.
        assertEquals("[failed:AdFacebookUnit, failed:AdExelBidUnit, failed:AdTnkUnit, failed:AdMobUnit]",
                mEvents.toString());
    }

    @Test
    public void exelBidMultiNativeLoadReportsNoFillToItsListener() {
        ExelBidNativeMulti multi = new ExelBidNativeMulti(mActivity);
        multi.setOnNativeMultiListener((placeKey, error) -> mEvents.add(placeKey + ":" + error));
        multi.loadAd("exit");
        assertTrue(mEvents.isEmpty());   // posted, not called back in loadAd
        idle();
        assertEquals("[exit:NO_FILL]", mEvents.toString());
        // The no-fill leaves nothing ready under that place key.
        assertFalse(multi.isReady("exit"));
    }

    @Test
    public void adMobExitDialogFallsBackToPromotionLeftCancelsRightExits() {
        AdMob2Unit unit = new AdMob2Unit(mActivity, mListener);
        // display succeeds even with no ad loaded: the dialog shows the promotion view and hides
        // the ad container.
        assertTrue(unit.display());
        idle();
        AdMobDialog dialog = (AdMobDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ad_unit).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.admob_ad_container).getVisibility());

        // The left button dismisses the dialog and reports a cancel, but leaves the activity
        // running.
        dialog.findViewById(R.id.dialog_button_left).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("[canceled:AdMob2Unit]", mEvents.toString());
        assertFalse(mActivity.isFinishing());

        unit.display();
        // The right button closes the dialog and finishes the activity at once, with no idle
        // needed.
        dialog.findViewById(R.id.dialog_button_right).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void defaultDialogShowsItsTextsAndRightButtonRunsListener() {
        AdDefaultDialog dialog = new AdDefaultDialog(mActivity);
        // Texts are set through another R class but checked against the app's own, so both must
        // resolve to the same strings.
        dialog.setTitle(com.android.camera2.R.string.name_pinkiecam);
        dialog.setDescription(com.android.camera2.R.string.pinkiecam_intro_text);
        List<View> clicks = new ArrayList<>();
        dialog.setOnButtonRightClickListener(clicks::add);
        dialog.setOnCancelListener(d -> mEvents.add("canceled"));
        dialog.show();

        assertEquals(mActivity.getString(R.string.name_pinkiecam),
                ((TextView) dialog.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals(mActivity.getString(R.string.pinkiecam_intro_text),
                ((TextView) dialog.findViewById(R.id.native_ad_body)).getText().toString());
        // The right-button listener is called synchronously with the clicked view.
        dialog.findViewById(R.id.dialog_button_right).performClick();
        assertEquals(1, clicks.size());
        dialog.findViewById(R.id.dialog_close).performClick();
        // Dialog delivers its cancel listener through a posted message, so the looper is run
        // before the event is checked.
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("[canceled]", mEvents.toString());
    }

    /** AdUnit's own states, on a unit whose load succeeds at once. */
    private static class LoadingUnit extends AdUnit {
        /**
         * Counts successful displays, including replays made through displayPrevious.
         */
        int mDisplayed;

        LoadingUnit(Activity activity) {
            super(activity, null);
        }

        @Override public void init() {}
        /**
         * Loads synchronously: the state is LOADED before load returns, so no looper step is
         * needed.
         */
        @Override public boolean load() { setState(AdState.LOADED); onLoaded(this); return true; }
        @Override public void cancel() {}

        @Override
        public boolean display() {
            if (!isLoaded()) return false;
            // Showing consumes the ad: the state moves to NO_AD and the same ad cannot be shown
            // twice.
            setState(AdState.NO_AD);
            mDisplayed++;
            return true;
        }
    }

    @Test
    public void loadedAdExpiresAfterThirtyMinutesAndIsReplayedOnce() {
        LoadingUnit unit = new LoadingUnit(mActivity);
        // Nothing has been shown yet, so there is nothing to replay.
        assertFalse(unit.displayPrevious());
        unit.load();
        // One millisecond short of DEFAULT_VALID_LIMIT_TIME the ad still counts as loaded; at
        // exactly the limit it no longer does.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AdUnit.DEFAULT_VALID_LIMIT_TIME - 1));
        assertTrue(unit.isLoaded());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(unit.isLoaded());
        // An expired ad cannot be replayed either.
        assertFalse(unit.displayPrevious());

        unit.load();
        assertTrue(unit.display());
        assertFalse(unit.display());
        // While a load is running, replay is refused.
        unit.setState(AdUnit.AdState.LOADING);
        assertFalse(unit.displayPrevious());
        unit.setState(AdUnit.AdState.NO_AD);
        // In NO_AD the last shown ad replays once; the count of 2 shows the replay went through
        // this unit's display.
        assertTrue(unit.displayPrevious());
        assertFalse(unit.displayPrevious());
        assertEquals(2, unit.mDisplayed);
    }
}
