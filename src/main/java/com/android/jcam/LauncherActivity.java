/*
 * Home screen that either hands off at once or shows a menu of camera, video or selfie, album,
 * edit, settings and sponsored-ad buttons. onCreate picks the path from the launch action and
 * stored settings. On the menu path a loading overlay covers the screen until a timer or the large
 * banner's load callback hides it, and hiding it may raise a one-time notice. While resumed, a
 * Handler loop flips the ad icon through a set of drawables every three seconds; onPause stops the
 * loop and onDestroy drops the Handler so later guarded posts are skipped. The ad button tries a
 * video ad first and falls back to a banner popup, which Back or a tap dismisses.
 */
package com.android.jcam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.CameraActivity;
import com.android.gallery3d.app.GalleryActivity;
import com.android.jcam.ads.AdBalanceMixer;
import com.android.jcam.ads.AdMixerInterface;
import com.android.jcam.ads.AdVungle;
import com.android.jcam.ads.BannerFragment;
import com.android.jcam.ads.BannerFragmentLarge;
import com.android.jcam.util.NetworkUtil;
import com.milevex.macaron.analytics.AnalyticsEvent;
import com.milevex.macaron.utils.ApiHelper;
import com.milevex.macaron.utils.AppContants;
import com.milevex.macaron.utils.AppUtil;
import com.piczoo.photolab.R;

public class LauncherActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "LauncherActivity";
    /**
     * Intent extra that counts as true when absent, so a plain launch shows the loading overlay
     * and may run the app guide.
     */
    public static final String SHOW_LOADING_SCREEN = "show_loading_screen";

    private AdMixerInterface mAdMixer;
    private AdVungle mSponsorAd;
    private BannerFragment mBannerFragment;
    /**
     * Looked up lazily by showAdPopup and null until the first popup request, so onBackPressed
     * treats null as no popup showing.
     */
    private View mAdPopup;
    private ImageView mAdIconView;
    /**
     * Set to null in onDestroy; every use below checks for null, so nothing is posted to it after
     * the activity is destroyed.
     */
    private Handler mHandler = new Handler();
    private AlertDialog mAlertDialog;

    /**
     * True only for ACTION_MAIN launches; the guide and direct-camera shortcuts apply only then,
     * so launches with any other action always get the menu.
     */
    private boolean mIsActionMain = false;
    /**
     * Set on the two paths that finish without inflating a layout, so onDestroy skips the
     * low-memory process kill for them.
     */
    private boolean mGuideProcessKill = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showLoadingScreen = getIntent().getBooleanExtra(SHOW_LOADING_SCREEN, true);
        String action = getIntent().getAction();
        if (action != null && action.equals(Intent.ACTION_MAIN)) {
            mIsActionMain = true;
        }

        // A true return means the guide has taken over, so the launcher finishes with no layout;
        // onResume then sees isFinishing and skips startAdAnimation, which needs the menu views.
        if (mIsActionMain && showLoadingScreen && AppSettings.checkAndRunAppGuide(this)) {
            mGuideProcessKill = true;
            finish();
        } else if (mIsActionMain && AppSettings.readStartWithCamera(this)){
            //런처없이 바로 카메라 시작
            mGuideProcessKill = true;
            // Passing true adds NEW_TASK to CLEAR_TASK, so the camera starts in a fresh task, and
            // this launcher finishes on the next line.
            launchMacaronCam(true);
            finish();
        } else {
            setContentView(R.layout.activity_launcher);

            // The ad objects exist only on the menu path; each lifecycle method null-checks them
            // for that reason.
            mAdMixer = new AdBalanceMixer(this);
            // The listener shows the banner popup when no video ad is available.
            mSponsorAd = new AdVungle(this, mVungleEventListener);

            findViewById(R.id.btn_macaron_cam).setOnClickListener(this);
            findViewById(R.id.btn_macaron_video).setOnClickListener(this);
            findViewById(R.id.btn_macaron_album).setOnClickListener(this);
            findViewById(R.id.btn_macaron_selfie).setOnClickListener(this);
            findViewById(R.id.btn_macaron_edit).setOnClickListener(this);
            findViewById(R.id.btn_macaron_ad).setOnClickListener(this);
            findViewById(R.id.btn_setting).setOnClickListener(this);

            Typeface tfHype = Typeface.createFromAsset(getAssets(), "hype.ttf");
            Typeface tfNanum = Typeface.createFromAsset(getAssets(), "NanumSquareOTFExtraBold.otf");
            ((TextView)findViewById(R.id.launcher_title)).setTypeface(tfHype);
            ((TextView)findViewById(R.id.label_macaron_cam)).setTypeface(tfNanum);
            ((TextView)findViewById(R.id.label_macaron_video)).setTypeface(tfNanum);
            ((TextView)findViewById(R.id.label_macaron_album)).setTypeface(tfNanum);
            ((TextView)findViewById(R.id.label_macaron_selfie)).setTypeface(tfNanum);
            ((TextView)findViewById(R.id.label_macaron_edit)).setTypeface(tfNanum);
            ((TextView)findViewById(R.id.label_macaron_book)).setTypeface(tfNanum);
            ((TextView)findViewById(R.id.label_macaron_ad)).setTypeface(tfNanum);

            //show New for Macaron Video on Macaron Cam Launcher
            if(AppSettings.readMacaronVideoNewIndicatorCountDown(this) > 0) {
                // The indicator stays visible while the stored countdown is above zero;
                // launchMacaronVideo decrements it on each tap.
                findViewById(R.id.macaronvideo_new_indicator).setVisibility(View.VISIBLE);
            }

            //현재 디바이스에서 videocapture 기능을 지원하면 macaron video를, 지원하지 않으면 macaron selfie를 보여준다.
            if(ApiHelper.SUPPORT_VIDEO_RECORDING) {
                this.findViewById(R.id.btn_macaron_selfie).setVisibility(View.GONE);
            } else {
                this.findViewById(R.id.btn_macaron_video).setVisibility(View.GONE);
            }

            // The overlay is hidden after 2000 ms unless the large banner reports sooner, and both
            // routes run mHideLoadingScreen.
            if (showLoadingScreen) {
                if (mHandler != null) {
                    showLoadingScreen(true);
                    mHandler.postDelayed(mHideLoadingScreen, 2000L /* 2sec */);
                }
            } else{
                // Hiding right away still runs the first-launch notice check inside
                // showLoadingScreen(false).
                showLoadingScreen(false);
            }

        }
    }

    /**
     * Shows or hides the loading overlay; the hide path also decides whether to show the one-time
     * start notice, so every route that hides it through this method can raise that notice.
     */
    private void showLoadingScreen(boolean show) {
        View loadingScreen = findViewById(R.id.loading_screen);
        if (loadingScreen != null) {
            loadingScreen.setVisibility(show? View.VISIBLE : View.GONE);
            if (show) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.launcher_banner_fragment);
                // Only a BannerFragmentLarge in the banner slot gets the listener; with any other
                // fragment or none, the 2-second timer is the only trigger.
                if (fragment instanceof BannerFragmentLarge) {
                    ((BannerFragmentLarge)fragment).setBannerFragmentListener(new BannerFragmentLarge.BannerFragmentListener() {
                        @Override
                        public void onBannerLoaded(boolean loadSuccess) {
                            if (mHandler != null) {
                                // Success and failure both end the wait: the pending timer is
                                // removed and the hide is posted to run at once, so the timer does
                                // not repeat it.
                                mHandler.removeCallbacks(mHideLoadingScreen);
                                mHandler.post(mHideLoadingScreen);
                            }
                        }
                    });
                }
                loadingScreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap only hides the view; the timed runnable still runs later and may
                        // show the notice.
                        view.setVisibility(View.GONE);
                    }
                });
            } else if (isKorea() && AppSettings.readLaunchFirst(this)) {
                if (AppSettings.readStartWithCamera(this)) {
                    // Users who start straight in the camera never see the notice; the flag is
                    // just cleared.
                    AppSettings.writeLaunchFirst(this, false);
                }
                else {
                    // Any earlier dialog is dismissed before the field is replaced, so none is
                    // left showing without a reference.
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        mAlertDialog.dismiss();
                    }

                    mAlertDialog = new AlertDialog.Builder(this)
                            .setTitle(com.android.camera2.R.string.launcher_macaron_book_notice_title)
                            .setMessage(com.android.camera2.R.string.launcher_start_screen_guide)
                            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // cancel rather than dismiss, so the cancel listener runs and
                                    // clears mAlertDialog.
                                    dialog.cancel();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    mAlertDialog = null;
                                }
                            })
                            .show();
                    // Cleared right after showing, so leaving without pressing the button still
                    // counts as seen.
                    AppSettings.writeLaunchFirst(this, false);
                }
            }
        }
    }

    /**
     * Length in milliseconds of each half of a flip, shrink then grow, so one flip takes 600 ms.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * Cycled in order by mAdAnimation, wrapping back to the first after the last.
     */
    private static final int[] mAdIcons = new int[] {
            R.drawable.home_macroncolor1,
            R.drawable.home_macroncolor2,
            R.drawable.home_macroncolor3,
            R.drawable.home_macroncolor4,
            R.drawable.home_macroncolor5,
            R.drawable.home_macroncolor6
    };
    /**
     * Incremented before use, so starting from 0 the first flip shows the second drawable.
     */
    private int mAdIconIndex = 0;
    private ScaleAnimation mScaleDownAnimation;
    private ScaleAnimation mScaleUpAnimation;
    /**
     * Looks up the icon view once and sizes its padding after layout, then schedules one flip 3000
     * ms ahead; mAdAnimation calls back here after each flip, so the loop repeats until onPause
     * removes the pending post or the network is down when it re-arms.
     */
    private void startAdAnimation() {
        if (mAdIconView == null) {
            mAdIconView = (ImageView) findViewById(R.id.ic_macaron_ad_icon);
            // Posted so the body runs after layout, when the background view's height is known.
            mAdIconView.post(new Runnable() {
                @Override
                public void run() {
                    mAdIconView.setVisibility(View.VISIBLE);
                    View bgView = findViewById(R.id.bg_macaron_ad_icon);
                    if (bgView != null && bgView.getHeight() > 0) {
                        // Example: a 120 px background gives 30 px padding on each side, leaving
                        // the icon the middle 60 px.
                        int padding = bgView.getHeight()/4;
                        mAdIconView.setPadding(padding, padding, padding, padding);
                    }
                }
            });
        }
        // When offline, nothing is posted and the loop stays stopped until the next onResume.
        if (!NetworkUtil.isNetworkAvailable(this) || mHandler == null){
            return;
        }

        mHandler.postDelayed(mAdAnimation,3000L /* 3sec */);
    }

    private Runnable mAdAnimation = new Runnable() {
        @Override
        public void run() {
            if (mScaleDownAnimation == null) {
                // Scales width from 1 to 0 with height unchanged about the center, so the icon
                // narrows to a vertical line like a card turning edge-on.
                mScaleDownAnimation = new ScaleAnimation(1f, 0f, 1f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                mScaleDownAnimation.setDuration(ANIMATION_DURATION);
                mScaleDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ++mAdIconIndex;
                        if(mAdIconIndex >= mAdIcons.length) {
                            // Example: after index 5, the increment gives 6, which equals the
                            // array length, so the index resets to 0.
                            mAdIconIndex = 0;
                        }

                        if (mAdIconIndex >= 0 && mAdIconIndex < mAdIcons.length) {
                            mAdIconView.setImageResource(mAdIcons[mAdIconIndex]);
                        }
                        // Cancelling and clearing first keeps a leftover scale-up from an earlier
                        // cycle from overriding this one; the new drawable then grows back from
                        // width 0.
                        mScaleUpAnimation.cancel();
                        mAdIconView.clearAnimation();
                        mAdIconView.startAnimation(mScaleUpAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            // Built in the same run as the scale-down, so it exists before the first
            // onAnimationEnd uses it.
            if (mScaleUpAnimation == null) {
                mScaleUpAnimation = new ScaleAnimation(0f, 1f, 1f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                mScaleUpAnimation.setDuration(ANIMATION_DURATION);
            }

            // Same reset as for the scale-up, so each flip starts from full width.
            mScaleDownAnimation.cancel();
            mAdIconView.clearAnimation();
            mAdIconView.startAnimation(mScaleDownAnimation);
            // Re-arms the next flip 3 seconds from now.
            startAdAnimation();
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when onCreate already finished the activity, since there is no layout to
        // animate.
        if (!isFinishing()) {
            if (mAdMixer != null) mAdMixer.onResume();
            if (mSponsorAd != null) mSponsorAd.onResume();
            startAdAnimation();
        }
    }

    @Override
    protected void onPause() {
        if (mAdMixer != null) mAdMixer.onPause();
        if (mSponsorAd != null) mSponsorAd.onPause();
        // Removing the pending flip ends the loop, because only mAdAnimation re-arms it.
        if (mHandler != null) mHandler.removeCallbacks(mAdAnimation);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mHandler != null) {
            mHandler.removeCallbacks(mHideLoadingScreen);
            // Nulling after removal makes the null guards skip later posts, such as a late
            // banner-loaded callback.
            mHandler = null;
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            // A dialog still showing when the activity is destroyed would leak its window.
            mAlertDialog.dismiss();
        }
        if (mAdMixer != null) mAdMixer.onDestroy();
        if (mSponsorAd != null) mSponsorAd.onDestroy();

        super.onDestroy();
        if (!mGuideProcessKill) {
            // Only the menu path reaches this, because the two finishing shortcuts set
            // mGuideProcessKill.
            AppUtil.processKillLowMemory();
        }
    }

    @Override
    public void onLowMemory() {
        // Flags the low-memory warning through AppContants before the default handling.
        AppContants.setWarningLowMemory(this, true);
        super.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible ad popup; otherwise a true return from showExitDialog means
        // the mixer handled Back and the activity stays open; only then does the default finish
        // run.
        if (mAdPopup != null && mAdPopup.getVisibility() == View.VISIBLE) {
            showAdPopup(false);
        }
        else if (mAdMixer != null && mAdMixer.showExitDialog() == true) {
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The ad button goes through showAd, which may show the popup instead of a video ad.
        switch (v.getId()) {
            case R.id.btn_macaron_cam:
                launchMacaronCam(false);
                break;
            case R.id.btn_macaron_video:
                launchMacaronVideo();
                break;
            case R.id.btn_macaron_album:
                launchMacaronAlbum();
                break;
            case R.id.btn_macaron_selfie:
                launchMacaronSelfie();
                break;
            case R.id.btn_macaron_edit:
                launchMacaronEdit();
                break;
            case R.id.btn_macaron_ad:
                showAd(true);
                break;
            case R.id.btn_setting:
                launchSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Menu taps pass false; only the direct-start path in onCreate passes true.
     */
    private void launchMacaronCam(boolean killMainPrc) {
        Intent intent = new Intent(this, CameraActivity.class);
        if (killMainPrc) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }

    private void launchMacaronVideo() {
        // Example: a stored count of 3 becomes 2; after the tap that writes 0, the indicator is no
        // longer shown on the next create.
        if(this.findViewById(R.id.macaronvideo_new_indicator).getVisibility() == View.VISIBLE) {
            //update countdown
            int cnt = AppSettings.readMacaronVideoNewIndicatorCountDown(this) - 1;

            // The check keeps a negative count from being written.
            if(cnt >= 0) {
                AppSettings.writeMacaronVideoNewIndicatorCountDown(this, cnt);
            }
        }

        // Video uses the camera2 CameraActivity, a different class from the photo camera.
        Intent intent = new Intent(this, com.android.camera2.CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void launchMacaronSelfie() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Selfie opens the photo CameraActivity and signals the mode with this extra.
        intent.putExtra("camera_selfie", true);
        startActivity(intent);
    }

    private void launchMacaronEdit() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, GalleryActivity.class);
        // Edit opens the gallery on external-storage images with the edit extra set.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("edit", true);
        startActivity(intent);
    }

    private void launchMacaronAlbum() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, GalleryActivity.class);
        intent.setType("*.*");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showAd(boolean show) {
        // A video ad is tried first; if playAd returns true, an analytics label is read, and
        // otherwise the banner popup opens. A false argument goes straight to hiding.
        if (show && mSponsorAd != null && mSponsorAd.playAd() == true) {
            AnalyticsEvent.getLabelText(this);
        } else {
            showAdPopup(show);
        }
    }

    private void showAdPopup(boolean show) {
        // Set up on first use; tapping the popup background hides it again.
        if (mAdPopup == null) {
            mAdPopup = findViewById(R.id.banner_layout);
            mAdPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAdPopup(false);
                }
            });
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (show) {
            mAdPopup.setVisibility(View.VISIBLE);
            // Each show replaces the fragment of an earlier show, so hiding removes the only one.
            if (mBannerFragment != null) {
                ft.remove(mBannerFragment);
            }
            mBannerFragment = new BannerFragment();
            Bundle args = new Bundle();
            args.putBoolean(BannerFragment.LOAD_AD, true);
            mBannerFragment.setArguments(args);

            mBannerFragment.setFacebookPlacementId(this, getString(com.android.camera2.R.string.facebook_placement_id_launcher));
            // commitAllowingStateLoss does not throw when called after onSaveInstanceState, such
            // as from an ad callback that arrives while the activity is stopped; the cost is that
            // the change can be lost on restore.
            ft.add(R.id.sponsored_banner_container, mBannerFragment, "BannerFragment").commitAllowingStateLoss();
        } else {
            mAdPopup.setVisibility(View.GONE);
            if (mBannerFragment != null) {
                ft.remove(mBannerFragment).commitAllowingStateLoss();
            }
        }
    }

    private void launchSettings() {
        Intent intent = new Intent(this, AppSettings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Shared by the 2-second timer and the banner-loaded callback so that the pending copy can be
     * removed by reference.
     */
    private Runnable mHideLoadingScreen = new Runnable() {
        @Override
        public void run() {
            showLoadingScreen(false);
        }
    };

    /**
     * A missing video ad opens the banner popup instead, so the ad button still shows something.
     */
    private AdVungle.VungleEventListener mVungleEventListener = new AdVungle.VungleEventListener() {
        @Override
        public void onAdUnavailable(String reason) {
            showAdPopup(true);
        }
    };

    private boolean isKorea() {
        return AppUtil.isKorean(this);
    }
}
