/*
 * Shows the app's settings screen and also serves as the one place where app preferences in the
 * default SharedPreferences are read and written. The activity installs a PrefsFragment built from
 * the settings XML and hands it the launching intent's extras as arguments. It also routes runtime
 * permission results through a map of per-request-code callbacks that PermissionManager registers.
 * The fragment attaches click and change listeners to preferences found by key; turning geo
 * tagging on asks the activity to check location permission, and a denial turns the switch back
 * off. Static helpers read and write single keys with fixed defaults, and initialize() runs
 * upgradeAppPreference() before applying XML defaults, so stored data is migrated step by step up
 * to CURRENT_PREF_VERSION.
 */
package com.android.jcam;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.camera2.R;
import com.android.gallery3d.util.CacheManager;
import com.android.jcam.ads.AppAccount;
import com.android.jcam.submenu.ScreenLayoutMenu;
import com.android.jcam.submenu.TimeStampManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.submenu.HashTagManager;
import com.milevex.macaron.utils.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements both PermissionManager listener interfaces. The manager can then register its own
 * raw-result callbacks here and later report the final grant outcome. For that to work, the
 * activity must pass every onRequestPermissionsResult on to the callback registered for that
 * request code.
 */
public class AppSettings extends AppCompatActivity
        implements PermissionManager.SetPermissionListener, PermissionManager.PermissionResultListener {
    private static final String TAG = "AppSettings";

    /**
     * Created in onCreate for the location permission only. checkLocationPermissions()
     * dereferences it, so that call is valid only after onCreate has run.
     */
    private PermissionManager mPermissionManager;
    /**
     * Maps a request code to the callback that receives the raw platform result. Registering the
     * same code again replaces the earlier callback, and a result whose code has no entry is
     * dropped.
     */
    private HashMap<Integer, ActivityCompat.OnRequestPermissionsResultCallback> mPermissionLister =
            new HashMap<Integer, ActivityCompat.OnRequestPermissionsResultCallback>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // getSupportActionBar() is dereferenced directly, so the activity theme must provide an
        // action bar. The custom layout takes the place of the standard title area.
        ActionBar actionBar= getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_action_bar);
        // The full-screen flag hides the status bar for the whole settings window, as on the
        // camera screens this activity is opened from.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PrefsFragment fragment = new PrefsFragment();
        // The launching intent's extras become fragment arguments, which is how SHOW_NEW_INDICATOR
        // and the video-setting flag reach PrefsFragment.onCreate. With no extras, args is null
        // and the fragment keeps its false defaults.
        Bundle args = getIntent().getExtras();
        fragment.setArguments(args);
        // The fixed tag is what lets onRequestPermissionResult find this fragment again with
        // findFragmentByTag; the two must keep using the same PREF_FRAGMENT_TAG.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, PREF_FRAGMENT_TAG)
                .commit();

        // Passing this as the listener means the final grant outcome arrives in
        // onRequestPermissionResult below, while raw platform results reach the manager through
        // setOnRequestPermissionResultCallback.
        mPermissionManager = new PermissionManager(this, PermissionManager.RequestPermission.LOCATION, this);
        // The rationale text is registered once here, before the geo tag switch can trigger
        // checkLocationPermissions().
        mPermissionManager.needRationaleMessage(R.string.location_permission_required_message);
    }

    /**
     * Called only from the geo tag switch's change listener in PrefsFragment, and only when the
     * switch is turned on.
     */
    private void checkLocationPermissions() {
        mPermissionManager.checkRequiredPermissions();
    }

    /**
     * Receives the outcome once PermissionManager has processed the platform result. A grant needs
     * no work because the switch is already on. A denial sets the geo tag switch back to off so
     * the stored value matches the missing permission. setChecked persists the value without
     * calling the change listener, so no second permission check starts.
     */
    @Override
    public void onRequestPermissionResult(
            int requestCode, PermissionManager.RequestPermission requestPermission, boolean isGranted) {
        if (isGranted) {
            // 성공적으로 권한을 얻었다.
        } else {
            // 권한 얻기를 거절하였다. Geo Tag checkbox를 강제로 변화시킨다.
            PrefsFragment frag = (PrefsFragment)getFragmentManager().findFragmentByTag(PREF_FRAGMENT_TAG);
            // The fragment or the switch may be missing, for example if the XML changes or the
            // fragment was not yet attached, so both lookups are null-checked before the switch is
            // touched.
            if (frag != null) {
                SwitchPreference geoTag = (SwitchPreference)frag.findPreference("app_pref_settings_geo_tag_key");
                if (geoTag != null) {
                    geoTag.setChecked(false);
                }
            }
        }
    }

    /**
     * PermissionManager calls this to say where the raw result for requestCode should go. The
     * entry stays in the map after it is used, so a later request with the same code reaches the
     * same callback.
     */
    @Override
    public void setOnRequestPermissionResultCallback(
            int requestCode, ActivityCompat.OnRequestPermissionsResultCallback listener) {
        mPermissionLister.put(requestCode, listener);
    }

    /**
     * Platform callback for permission requests made from this activity. It looks up the callback
     * registered for requestCode and forwards all three arguments unchanged; codes that nothing
     * registered are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityCompat.OnRequestPermissionsResultCallback callback = mPermissionLister.get(requestCode);
        if (callback != null) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens another app's store listing. It first tries a market-scheme URI, which an installed
     * store app handles. When no activity accepts that, ActivityNotFoundException switches it to
     * the equivalent web page. A null context does nothing.
     */
    public static void linkToTopBanner(Context context) {
        if (context != null) {
            try  {
                Uri uri = Uri.parse("market://details?id=com.milevex.pinkie");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.milevex.pinkie")));
            }
        }
    }

    /**
     * Preference list shown by AppSettings. onCreate reads the arguments and adds the XML
     * preferences, and onCreateView then calls initUI to attach listeners and remove items. That
     * order matters: initUI needs the preferences already added and both flags already read.
     */
    public static class PrefsFragment extends PreferenceFragment {
        /**
         * Root view built by the base class. It is kept so onCreateView can return the same view
         * after initUI has run.
         */
        private View mRootView;
        private Handler mHandler;

        /**
         * Set from the SHOW_NEW_INDICATOR argument. When true, initUI draws the show-after-capture
         * item in the new-item color.
         */
        private boolean mIsShowNewIndicator = false;
        /**
         * Set from the "key_video_setting" argument. True removes the photo-only items and skips
         * the shutter mute summary; false keeps the photo list and removes only the video frame
         * rate item.
         */
        private boolean mIsVideoSetting = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d(TAG, "onCreateView");

            // The base class creates the list for the preferences added in onCreate. initUI is
            // called only after that, so every findPreference in it sees the full XML.
            mRootView = super.onCreateView(inflater, container, savedInstanceState);

            initUI();
            return mRootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The arguments are the launching intent's extras, copied in AppSettings.onCreate. A
            // missing bundle or a missing key leaves both flags false.
            Bundle args = getArguments();
            if (args != null) {
                mIsShowNewIndicator = args.getBoolean(SHOW_NEW_INDICATOR, false);
                mIsVideoSetting = args.getBoolean("key_video_setting", false);
            }

            mHandler = new Handler(getActivity().getMainLooper());
            // Uses an R class other than the one imported at the top. This is the same XML that
            // initialize() passes to setDefaultValues, and it must be added before initUI looks up
            // keys from it.
            addPreferencesFromResource(com.piczoo.photolab.R.xml.app_settings_preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Builds the intent for the social page. If the package manager knows the native app, a
         * page URI in that app's scheme is used. Any exception, including NameNotFoundException
         * when the app is absent, falls back to the web URI instead. The intent returned is
         * therefore never null.
         */
        public Intent getOpenFacebookIntent(Context context) {
            String pageId = "100000000000000";
            Intent intent = null;
            try {
                context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"));
            }
            return intent;
        }

        /**
         * Attaches handlers to the XML preferences and trims the list for photo or video mode. The
         * rate, tell-friends, guide and version lookups are dereferenced directly, so those keys
         * must exist in the XML. Every other lookup is null-checked, so removing those items from
         * the XML only drops their handlers. Each click listener returns true to mark the click as
         * handled.
         */
        private void initUI() {
            // The home button is searched for in the activity's view hierarchy, not in the
            // fragment's list. When it is found, a click simply finishes the settings activity.
            View home = getActivity().findViewById(com.piczoo.photolab.R.id.btn_home);
            if (home != null) {
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }

            Preference topBanner = getPreferenceManager().findPreference(key_settings_top_banner);
            if (topBanner != null) {
                // A click goes to the shared linkToTopBanner helper, which picks between the store
                // app and the web fallback.
                topBanner.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        linkToTopBanner(getActivity());
                        AppAccount.getUserId();
                        return true;
                    }
                });
            }

            Preference rateThisApp = getPreferenceManager().findPreference(key_settings_rate_this_app);
            // Builds the store URI from this app's own package name, so the listing always matches
            // the installed package. It uses the same market-then-web fallback as linkToTopBanner.
            rateThisApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try  {
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                    }
                    return true;
                }
            });


            Preference tellYourFriend = getPreferenceManager().findPreference(key_settings_tell_your_friends);
            // Sends a plain-text ACTION_SEND with the localized invite text. startActivity is
            // called directly without a chooser, so the system decides how the share targets are
            // shown.
            tellYourFriend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String text = getResources().getString(R.string.settgins_text_tell_your_friends) ;
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sharingIntent);
                    return true;
                }
            });

            Preference likeUsOnFacebook = getPreferenceManager().findPreference(key_settings_like_us_on_facebook);
            if (likeUsOnFacebook != null) {
                // getOpenFacebookIntent already picks between the native app and the web, so this
                // listener only starts the intent it returns.
                likeUsOnFacebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = getOpenFacebookIntent(getActivity());
                        startActivity(intent);
                        return true;
                    }
                });
            }

            Preference followUsOnInstagram = getPreferenceManager().findPreference(key_settings_follow_us_on_instagram);
            if (followUsOnInstagram != null) {
                // setPackage limits the profile URI to the Instagram app. If that app is not
                // installed, startActivity throws ActivityNotFoundException, and the profile opens
                // as a web URI with no package limit.
                followUsOnInstagram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String pageId = "example_account";
                        Uri uri = Uri.parse("http://instagram.com/_u/" + pageId);
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                        likeIng.setPackage("com.instagram.android");

                        try {
                            startActivity(likeIng);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://instagram.com/" + pageId)));
                        }
                        return true;
                    }
                });
            }

            Preference hiMileVex = getPreferenceManager().findPreference(key_settings_hi_milevex);
            if (hiMileVex != null) {
                // Uses a mailto URI with ACTION_VIEW, so an installed mail client opens a message
                // to the fixed address.
                hiMileVex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String url = "mailto:contact@mail.example";
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                        return true;
                    }
                });
            }


            Preference guide = getPreferenceManager().findPreference(key_settings_guide);
            // Opens the guide without the SHOW_GUIDE_BOTTOM_BUTTONS extra, unlike
            // checkAndRunAppGuide, which sets it to true for the first-run guide.
            guide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), AppGuideActivity.class));
                    return true;
                }
            });

            // show version name
            Preference preference = getPreferenceManager().findPreference(key_settings_version);
            // Appends a space and the installed versionName to the title from the XML. The package
            // queried is this app's own, so NameNotFoundException is not expected; if it happens,
            // it is ignored and the title stays as written.
            try {
                String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                preference.setTitle(preference.getTitle() + " " + version);
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }

            // Shutter Mute 설명은 사진 세팅 화면에서만 표시한다.
            SwitchPreference shutterMute = (SwitchPreference) getPreferenceManager().findPreference("app_pref_settings_shutter_mute_key");
            // The summary is set only when not in video mode, so the video screen keeps whatever
            // summary the XML gives.
            if ((shutterMute != null) && (!mIsVideoSetting)) {
                shutterMute.setSummary(R.string.settings_summary_shutter_mute);
            }

            // Geo Tagging option 누른 경우 Location Permission이 얻기 작업이 필요하다.
            final SwitchPreference geoTag = (SwitchPreference)getPreferenceManager().findPreference("app_pref_settings_geo_tag_key");
            if (geoTag != null) {
                // Turning the switch on asks the hosting activity for location permission, and the
                // cast requires that host to be AppSettings. Returning true stores the new value
                // at once, before the user answers the permission prompt. A later denial then
                // flips it back in onRequestPermissionResult. Turning the switch off needs no
                // permission work.
                geoTag.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean on = (boolean) newValue;
                        if (on) {
                            AppSettings activity = (AppSettings)getActivity();
                            activity.checkLocationPermissions();
                        }

                        return true;
                    }
                });
            }

            // 뉴 아이템으로 지정된 것이라면 R.color.new_item 글씨 색깔로 변화주는 처리를 한다.
            MySwitchPreference showAfterCapture = (MySwitchPreference) getPreferenceManager().findPreference(key_settings_show_after_capture);
            // The cast requires the XML item under this key to be a MySwitchPreference, the type
            // that allows a custom title color here. The color changes only when the caller asked
            // for the new indicator.
            if (showAfterCapture != null && mIsShowNewIndicator) {
                // NOTE : Preference의 기본폰트색상값을 수정한다.
                showAfterCapture.setTextColor(getResources().getColor(R.color.new_item));
            }

            Preference openSourceLicense = getPreferenceManager().findPreference(key_settings_open_source_license);
            if (openSourceLicense != null) {
                // Opens the license page bundled in raw resources inside HtmlViewer, passing the
                // localized title and the file URL as extras.
                openSourceLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), HtmlViewer.class);
                        intent.putExtra(HtmlViewer.KEY_TITLE, getString(R.string.settings_title_open_source_license));
                        intent.putExtra(HtmlViewer.KEY_URL, "file:///android_res/raw/open_source_license.htm");
                        startActivity(intent);
                        return true;
                    }
                });
            }

            Preference privacyPolicy = getPreferenceManager().findPreference(key_settings_privacy_policy);
            if (privacyPolicy != null) {
                // Same HtmlViewer path as the license item, but the URL is a remote published
                // document, so showing it needs network access.
                privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), HtmlViewer.class);
                        intent.putExtra(HtmlViewer.KEY_TITLE, getString(R.string.settings_title_privacy_policy));
                        intent.putExtra(HtmlViewer.KEY_URL, "https://docs.google.com/document/d/e/EXAMPLE_DOCUMENT_ID/pub");
                        startActivity(intent);
                        return true;
                    }
                });
            }

            // 동영상 세팅 화면인 경우 사진세팅에서만 필요한 옵션들은 제거해야 한다.
            PreferenceCategory category = (PreferenceCategory) getPreferenceManager().findPreference("preference_category_setting");
            // removePreference works only on direct children, so these items must sit in this
            // category in the XML; each key not found is skipped. Video mode removes the six
            // photo-only items, while photo mode removes only the video frame rate item, so each
            // screen shows just its own options.
            if (category != null) {
                if (mIsVideoSetting) {
                    String photoOnly[] = new String[] {
                            key_settings_auto_save,
                            key_settings_show_after_capture,
                            key_settings_mirror_mode,
                            key_settings_touch_capture,
                            key_settings_clear_hidden,
                            key_settings_logo,
                    };

                    for (int i = 0; i < photoOnly.length; i++) {
                        Preference pref = getPreferenceManager().findPreference(photoOnly[i]);
                        if (pref != null) {
                            category.removePreference(pref);
                        }
                    }
                } else {
                    Preference pref = getPreferenceManager().findPreference("app_pref_settings_video_frame_rate_max");
                    if (pref != null) {
                        category.removePreference(pref);
                    }
                }
            }
        }
    }

    /**
     * The platform home/up item finishes the activity and reports the event as handled. Every
     * other item goes to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                ret = true;
                this.finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Tag shared by the fragment transaction in onCreate and the lookup in
     * onRequestPermissionResult.
     */
    private static final String PREF_FRAGMENT_TAG = "PrefFragmentTag";

    public static final String SAP_AGENT_KEY = "YOUR_SAP_AGENT_KEY";

    public static final boolean SAP_USE_URL_SEARCH = true;

    private static final boolean PUBLISH_ONE_STORE = false;

    /**
     * Default that readUserPoint returns when no point value has been stored. It is negative so it
     * differs from a stored balance of 0, and upgrade step 11 moves only positive balances.
     */
    public static int UNKNOWN_USER_POINT = -1;

    /**
     * Filter id 221 as a string; the same id is the first entry in the default favorites that
     * upgradeAppPreference writes on a fresh install.
     */
    public static final String FILTER_DEFALT_VALUE = Integer.toString(221);

    public static final String KEY_MASK_BUTTON_NEW_INDICATOR = "app_pref_mask_new_indi_key";  // 마스크 버튼 NEW indicator 카운트다운 값
    public static final String KEY_TIME_STAMP_NEW_INDICATOR = "pref_time_stamp_new_indi_key"; // 타임스탬프 버튼 NEW indicator 카운트다운 값
    public static final String KEY_IMAGE_EDIT_NEW_INDICATOR = "app_pref_camera_image_edit_new_indi_key";  // Image Edit 버튼을 New로 표시해야되는지 유무
    public static final String KEY_SCREEN_LAYOUT_NEW_INDICATOR = "app_pref_camera_screen_layout_new_indi_key"; // Multi 아이콘을 New로 표시해야되는지 유무
    public static final String KEY_BEAUTY_NEW_INDICATOR = "app_pref_camera_beauty_new_indi_key"; // 뷰티 버튼을 New로 표시해야되는지 유무
    public static final String KEY_MULTI_CAPTURE_AT_ONCE_NEW_INDICATOR = "pref_multi_at_once_new_indi_key";
    public static final String KEY_SETTING_NEW_INDICATOR = "app_pref_camera_setting_new_indi_key";
    public static final String KEY_EXPOSURE_ENABLED = "app_pref_camera_exposure_enabled_key";
    public static final String KEY_MACARONEDIT_NEW_INDICATOR = "app_pref_macaronedit_new_indi_key";
    public static final String KEY_MACARONBOOK_NEW_INDICATOR = "app_pref_macaronbook_new_indi_key";
    public static final String KEY_MACARONVIDEO_NEW_INDICATOR = "app_pref_macaronvideo_new_indi_key";
    public static final String KEY_LAUNCHER_NEW_INDICATOR = "app_pref_launcher_new_indi_key";
    public static final String KEY_HASHTAG_SETTING_NEW_INDICATOR = "pref_hashtag_setting_new_indi_key";

    public static final String KEY_MASK_FORCE_DREAMLOVER = "pref_mask_force_dreamlover";
    public static final String KEY_MASK_FORCE_MISSKITTEN = "pref_mask_force_misskitten";

    /**
     * Intent extra key that PrefsFragment.onCreate reads. Callers put it in the extras of the
     * intent that starts AppSettings.
     */
    public static final String SHOW_NEW_INDICATOR = "KEY_SHOW_NEW_INDICATOR";

    /**
     * Key of the version item, whose title initUI extends with the installed versionName.
     */
    public static final String key_settings_version = "app_pref_settings_version_key";

    // 터치 촬영 기능
    public static final String key_settings_touch_capture = "app_pref_settings_touch_capture_key";

    private static final String key_settings_app_launch_popup_dont_remind = "pref_app_launch_popup_dont_remind";

    private static final String key_pref_show_hashtag_messagebox_countdown = "pref_show_hashtag_messagebox_countdown";

    private static final String key_pref_show_multicapture_messagebox_countdown = "pref_show_multicapture_messagebox_countdown";

    private static final String key_pref_show_event_messagebox_count = "pref_show_event_messagebox_count";

    /**
     * Read with a default of true, so the bar is shown until something writes false.
     */
    public static final String key_settings_show_noti_bar = "app_pref_settings_show_noti_bar";

    // Start with camera 셋팅
    public static final String key_settings_start_with_camera = "app_pref_settings_start_with_camera_key";

    private static final String key_settings_app_guide_first = "pref_app_guide_frist";

    /**
     * readLaunchFirst defaults to true, so a missing key counts as a first launch.
     */
    public static final String key_app_launch_first = "app_pref_launch_first";

    public static final String key_pref_current_version = "app_pref_current_version";

    /**
     * Target of upgradeAppPreference. Each migration step raises the working version by one, so
     * adding a step means adding an if block for the current value and raising this constant to
     * match.
     */
    public static final int CURRENT_PREF_VERSION = 25;

    public static final String key_pref_last_capture_uri = "app_pref_last_capture_uri";

    public static final String KEY_TIME_STAMP_LIST = "app_pref_time_stamp_list";

    public static final String KEY_TIME_STAMP_SELECTED = "app_pref_time_stamp_selected";

    public static final String KEY_TIME_STAMP_DRAW_RECT = "pref_time_stamp_draw_rect";

    // 구매한 아이템 목록이다. HashMap<Integer, Integer>를 JSON값으로 저장한다.
    public static final String key_pref_purchased_items = "app_pref_purchased_items";

    public static final String key_pref_user_id = "app_pref_user_id";

    public static final String key_pref_user_point = "app_pref_user_point";

    public static final String key_pref_bonus_user_point = "app_pref_bonus_user_point";

    public static final String key_pref_user_korean = "app_pref_user_korean";

    private static final String key_settings_photo_logo_index = "pref_photo_logo_index";

    private static final String key_settings_sns_list = "pref_photo_sns_list";

    private static final String key_settings_ad_display_time = "pref_ad_display_time";

    public static final String key_settings_top_banner = "app_pref_settings_top_banner_key";

    /**
     * Must run before settings are read. Migration runs first; then setDefaultValues with
     * readAgain false fills in only keys that have no value, and after its first successful run it
     * does nothing more. Migrated or user values are therefore never overwritten by XML defaults.
     */
    public static void initialize(Context context) {
        upgradeAppPreference(context);
        PreferenceManager.setDefaultValues(context, com.piczoo.photolab.R.xml.app_settings_preferences, false);
    }

    // 저장된 Preference 버전부터 CURRENT_PREF_VERSION까지 단계적으로 마이그레이션한다.
    public static void upgradeAppPreference(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, which means a fresh install. If the key holds another type,
        // getInt throws, and the catch also maps that case to 0.
        int version = 0;
        try {
            version = SP.getInt(key_pref_current_version, 0);
        } catch (Exception e) {
            // ignore
        }
        // The steps are chained if blocks, not else-if. Each block bumps version so the next one
        // runs; for example, a stored 12 runs 12→13, then 13→14, and so on through 24. Removals
        // collect in edt and are committed at the end, while the helper calls write through their
        // own editors right away.
        if (version != CURRENT_PREF_VERSION) {
            SharedPreferences.Editor edt = SP.edit();
            // Fresh install: writes the favorites, default time stamps and hash tags, but version
            // stays 0. None of the later blocks match, so no filter or mask is marked as new.
            if (version == 0) {
                int[] favorites = {221, 351, 407, 901};
                ArrayList<Integer> favoriteList = new ArrayList<>();
                for (int id : favorites) {
                    favoriteList.add(id);
                }
                CameraPreferences.writeFavorites(context, favoriteList);
                TimeStampManager.addDefaultTimeStamps(context);
                storeDefaultHashTagList(context);
            }
            // Stored versions 1 and 2 both enter the chain here and take the first step.
            if (version > 0 && version < 3) {
                addNewFilters(context, new int[]{221, 222, 223, 224, 225});
                version = 3;
            }
            if (version == 3) {
                addNewFilters(context, new int[]{226, 227, 301, 302, 303, 304, 305});
                version = 4;
            }
            // Removes the saved clear-button position, so readClearPosition falls back to the
            // caller's defaults after this step.
            if (version == 4) {
                edt.remove(key_settings_clear_position_x);
                edt.remove(key_settings_clear_position_y);
                version = 5;
            }
            if (version == 5) {
                addNewFilters(context, new int[]{228, 229});
                version = 6;
            }
            if (version == 6) {
                addNewFilters(context, new int[]{401, 402, 403, 404, 901});
                version = 7;
            }
            // Removes the per-layout division keys for ids 101–112 and 211–222 (the loop bounds
            // are exclusive) and resets the multi filter index to 0.
            if (version == 7) {
                for (int i = 101; i < 113; i++) {
                    edt.remove(KEY_MULTIFILTER_DIVISION_PREFIX + i);
                }
                for (int i = 211; i < 223; i++) {
                    edt.remove(KEY_MULTIFILTER_DIVISION_PREFIX + i);
                }
                writeMultiFilter(context, 0);
                addNewFilters(context, new int[]{405, 306, 307});
                version = 8;
            }
            if (version == 8) {
                // Clears the launch popup's don't-remind flag, so readAppLaunchPopupIsDontRemind
                // returns false again; step 14 does the same.
                edt.remove(key_settings_app_launch_popup_dont_remind);
                edt.remove("pref_mask_index");
                version = 9;
            }
            if (version == 9) {
                addNewFilters(context, new int[]{406, 407, 408});
                version = 10;
            }
            if (version == 10) {
                edt.remove("pref_mask_index");
                version = 11;
            }
            // When AppAccount.isKorean() is true, a positive point balance moves into the bonus
            // counter and the regular balance becomes 0. For example, 150 points become bonus 150
            // and regular 0. The unknown value -1 and a balance of 0 are left as they are.
            if (version == 11) {
                if (AppAccount.isKorean()) {
                    int userPoint = readUserPoint(context);
                    if (userPoint > 0) {
                        writeBonusUserPoint(context, userPoint);
                        writeUserPoint(context, 0);
                    }
                }
                version = 12;
            }
            if (version == 12) {
                addNewFilters(context, new int[]{409, 230, 351, 352, 353, 354, 355});
                version = 13;
            }
            if (version == 13) {
                addNewFilters(context, new int[]{359, 356, 357, 358});
                version = 14;
            }
            if (version == 14) {
                edt.remove(key_settings_app_launch_popup_dont_remind);
                addNewFilters(context, new int[]{360, 361});
                version = 15;
            }
            if (version == 15) {
                TimeStampManager.addDefaultTimeStamps(context);
                version = 16;
            }
            if (version == 16) {
                edt.remove("pref_mask_index");
                storeDefaultHashTagList(context);
                version = 17;
            }
            // Steps 17 and 18 always run together for any version up to 17, so every stored
            // version below 19 ends with start-with-camera set to false.
            if (version == 17) {
                writeStartWithCamera(context, true);
                version = 18;
            }
            if (version == 18) {
                writeStartWithCamera(context, false);
                version = 19;
            }
            if (version == 19) {
                addNewFilters(context, new int[]{362, 363});
                version = 20;
            }
            // Marks masks 118–120 as new and asks CacheManager to clear old cached files before
            // moving on.
            if (version == 20) {
                addNewMasks(context, new int[]{118, 119, 120});
                CacheManager.makeClearOldFiles(context);
                version = 21;
            }
            if (version == 21) {
                addNewFilters(context, new int[]{501, 502, 503, 551, 552, 553, 364, 365, 366});
                version = 22;
            }
            if (version == 22) {
                addNewMasks(context, new int[]{121, 122, 123, 124});
                version = 23;
            }
            if (version == 23) {
                addNewFilters(context, new int[]{504, 505});
                version = 24;
            }
            // The last step needs no bump, because the version is set to CURRENT_PREF_VERSION once
            // the chain finishes.
            if (version == 24) {
                addNewMasks(context, new int[]{125, 126, 127, 128});
                CameraPreferences.setBoolean(context, "app_pref_settings_video_frame_rate_max", true);
            }
            // Written on every path through the chain, including a stored value that no block
            // matches, which is simply replaced by 25. commit() writes synchronously, so the new
            // version is on disk before initialize() continues.
            edt.putInt(key_pref_current_version, CURRENT_PREF_VERSION);
            edt.commit();
        }
    }

    /**
     * Appends ids to the stored new-filter list without removing duplicates, and creates the list
     * if none is stored. For example, a stored [221] plus {228, 229} becomes [221, 228, 229].
     */
    private static void addNewFilters(Context context, int[] newFilters) {
        ArrayList<Integer> filterList = CameraPreferences.readNewFilters(context);
        if (filterList == null) {
            filterList = new ArrayList<>();
        }
        for (int id : newFilters) {
            filterList.add(id);
        }
        CameraPreferences.writeNewFilters(context, filterList);
    }

    /**
     * Same append-and-write as addNewFilters, applied to the new-mask list.
     */
    public static void addNewMasks(Context context, int[] newMasks) {
        ArrayList<Integer> maskList = CameraPreferences.readNewMasks(context);
        if (maskList == null) {
            maskList = new ArrayList<>();
        }
        for (int id : newMasks) {
            maskList.add(id);
        }
        CameraPreferences.writeNewMasks(context, maskList);
    }

    /**
     * Picks the Korean or non-Korean default hash tag list, as AppUtil reports the locale, and
     * writes it over any existing list.
     */
    private static void storeDefaultHashTagList(Context context) {
        ArrayList<HashTagManager.HashTag> hashTagList = HashTagManager.getDefaultList(context, AppUtil.isKorean(context));
        CameraPreferences.writeHashTagList(context, hashTagList);
    }

    static public boolean readLaunchFirst(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_app_launch_first, true);
    }

    static public void writeLaunchFirst(Context context, boolean is_first) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(key_app_launch_first, is_first);
        edt.apply();
    }

    /**
     * Generic reader whose default is true for every key. Callers that need false for an unset key
     * use the dedicated readers instead.
     */
    static public boolean getBoolean(Context context, String key) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key, true);
    }

    static public void setBoolean(Context context, String key, boolean isOn) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(key, isOn);
        edt.apply();
    }

    /**
     * Touch capture stays off until the user enables it, since the default is false.
     */
    static public boolean readTouchCapture(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_settings_touch_capture, false);
    }

    static public boolean readShowNotiBar(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_settings_show_noti_bar, true);
    }

    static public void writeShowNotiBar(Context context, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(key_settings_show_noti_bar, show);
        edt.apply();
    }

    /**
     * Stored as the Uri's string form. Returns null when nothing is stored; otherwise the string
     * is parsed back into a Uri.
     */
    static public Uri readLastCaptureUri(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String strUri = SP.getString(key_pref_last_capture_uri, null);
        return strUri != null ? Uri.parse(strUri) : null;
    }

    /**
     * A null uri removes the key, so readLastCaptureUri returns null again instead of parsing an
     * empty string.
     */
    static public void writeLastCaptureUri(Context context, Uri uri) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        if (uri == null) {
            edt.remove(key_pref_last_capture_uri);
        } else {
            edt.putString(key_pref_last_capture_uri, uri.toString());
        }
        edt.apply();
    }

    public static boolean readStartWithCamera(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_settings_start_with_camera, false);
    }

    public static void writeStartWithCamera(Context context, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(key_settings_start_with_camera, enable);
        edt.apply();
    }

    static public boolean readShowAfterCapture(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_settings_show_after_capture, true);
    }

    static public boolean readMirrorMode(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_settings_mirror_mode, true);
    }



    static public boolean readAppGuideFirst(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_settings_app_guide_first, true);
    }

    static public void writeAppGuideFirst(Context context, boolean is_first) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(key_settings_app_guide_first, is_first);
        edt.apply();
    }



    /**
     * Starts the guide with its bottom buttons only while the first-run flag is still true. It
     * returns that flag so callers know whether the guide was launched. It does not clear the flag
     * itself, so writeAppGuideFirst(false) has to be called elsewhere for the guide to stop
     * appearing.
     */
    public static boolean checkAndRunAppGuide(Activity context) {
        boolean isFirst = AppSettings.readAppGuideFirst(context);
        if (isFirst) {
            Intent intent = new Intent(context, AppGuideActivity.class);
            intent.putExtra(AppGuideActivity.SHOW_GUIDE_BOTTOM_BUTTONS, true);
            context.startActivity(intent);
        }
        return isFirst;
    }

    /**
     * Same check as the overload above, but starts the guide for a result, so the caller receives
     * requestCode in onActivityResult.
     */
    public static boolean checkAndRunAppGuide(Activity context, int requestCode) {
        boolean isFirst = AppSettings.readAppGuideFirst(context);
        if (isFirst) {
            Intent intent = new Intent(context, AppGuideActivity.class);
            intent.putExtra(AppGuideActivity.SHOW_GUIDE_BOTTOM_BUTTONS, true);
            context.startActivityForResult(intent, requestCode);
        }
        return isFirst;
    }



    /**
     * Defaults to false, so the launch popup shows until the user asks not to be reminded; upgrade
     * steps 8 and 14 remove the key to bring it back.
     */
    static public boolean readAppLaunchPopupIsDontRemind(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_settings_app_launch_popup_dont_remind, false);
    }

    static public void writeAppLaunchPopupIsDontRemind(Context context, boolean dont_remind) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(key_settings_app_launch_popup_dont_remind, dont_remind);
        edt.apply();
    }

    /**
     * Countdown value with a default of 2 when it has never been written; the writer below stores
     * whatever count the caller passes.
     */
    static public int readShowHashtagMessageCountDown(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(key_pref_show_hashtag_messagebox_countdown, 2);
    }

    static public void writeShowHashtagMessageCountDown(Context context, int countdown) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(key_pref_show_hashtag_messagebox_countdown, countdown);
        edt.apply();
    }

    static public int readShowMultiCaptureMessageCountDown(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(key_pref_show_multicapture_messagebox_countdown, 2);
    }

    static public void writeShowMultiCaptureMessageCountDown(Context context, int countdown) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(key_pref_show_multicapture_messagebox_countdown, countdown);
        edt.apply();
    }

    static public boolean readClearHidden(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_settings_clear_hidden, false);
    }

    /**
     * Each coordinate falls back on its own to the caller's default. Upgrade step 4 removed both
     * keys, so positions saved before that step are reset.
     */
    static public PointF readClearPosition(Context context, float defaultX, float defaultY) {
        PointF pos = new PointF();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        pos.x = SP.getFloat(key_settings_clear_position_x, defaultX);
        pos.y = SP.getFloat(key_settings_clear_position_y, defaultY);
        return pos;
    }

    static public void writeClearPosition(Context context, float x, float y) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putFloat(key_settings_clear_position_x, x);
        edt.putFloat(key_settings_clear_position_y, y);
        edt.apply();
    }

    /**
     * Index 0 is returned when no logo has been chosen.
     */
    static public int readLogoIndex(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(key_settings_photo_logo_index, 0);
    }

    static public void writeLogoIndex(Context context, int index) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(key_settings_photo_logo_index, index);
        edt.apply();
    }

    static public String readSnsList(Context context, String defaultValue) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getString(key_settings_sns_list, defaultValue);
    }

    static public void writeSnsList(Context context, String snslist) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString(key_settings_sns_list, snslist);
        edt.apply();
    }

    /**
     * The caller supplies the default, so the meaning of an unset time is decided at each call
     * site.
     */
    static public long readAdDisplayTime(Context context, long defaultTime) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getLong(key_settings_ad_display_time, defaultTime);
    }

    static public void writeAdDisplayTime(Context context, long time) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putLong(key_settings_ad_display_time, time);
        edt.apply();
    }

    /**
     * Serializes the whole map to JSON with Gson and commits synchronously, replacing the previous
     * map.
     */
    static public void writePurchasedItems(Context ctx, HashMap<Integer, Integer> map) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = pref.edit();

        edit.putString(key_pref_purchased_items, new Gson().toJson(map));
        edit.commit();
    }

    /**
     * An empty string means nothing is stored and gives an empty map. Otherwise Gson rebuilds the
     * map, and the TypeToken keeps the Integer key and value types that erasure would lose;
     * without it, keys would come back as strings.
     */
    static public HashMap<Integer, Integer> readPurchasedItems(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String purchased_items_json_data = pref.getString(key_pref_purchased_items, "");

        // 데이터가 없는 경우를 고려해서 추가해준 부분이다.
        if (purchased_items_json_data.equals("")) {
            return new HashMap<>();
        } else {
            return new Gson().fromJson(purchased_items_json_data,
                    new TypeToken<HashMap<Integer, Integer>>() {
                    }.getType());
        }
    }

    /**
     * Returns an empty string, not null, when no id has been stored.
     */
    static public String readUserId(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getString(key_pref_user_id, "");
    }

    static public void writeUserId(Context context, String userId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString(key_pref_user_id, userId);
        edt.apply();
    }

    static public boolean readUserKorean(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(key_pref_user_korean, true);
    }

    static public void writeUserKorean(Context context, boolean isKorean) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(key_pref_user_korean, isKorean);
        edt.apply();
    }

    /**
     * Returns UNKNOWN_USER_POINT (-1) when no balance has been stored, so callers can tell "never
     * fetched" apart from a real 0.
     */
    static public int readUserPoint(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(key_pref_user_point, UNKNOWN_USER_POINT);
    }

    static public void writeUserPoint(Context context, int userPoint) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(key_pref_user_point, userPoint);
        edt.apply();
    }

    static public int readBonusUserPoint(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(key_pref_bonus_user_point, 0);
    }

    static public void writeBonusUserPoint(Context context, int userPoint) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(key_pref_bonus_user_point, userPoint);
        edt.apply();
    }

    public static final String KEY_MULTIFILTER_SELECTED = "app_pref_camera_screenlayout_selected_key";
    /**
     * Full keys are this prefix followed by the layout id, for example type 101 gives the prefix
     * plus "101". Upgrade step 7 and resetCameraControls remove keys built the same way.
     */
    public static final String KEY_MULTIFILTER_DIVISION_PREFIX = "app_pref_camera_multifilter_division_";

    static public boolean readMultiFilterSelected(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(KEY_MULTIFILTER_SELECTED, false);
    }
    static public void writeMultiFilterSelected(Context context, boolean isMultiFilter) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_MULTIFILTER_SELECTED, isMultiFilter);
        edt.apply();
    }

    /**
     * Reads a space-separated id list. The default array is first turned into the same string
     * form, so both paths go through stringToIntArray; for example, {3, 5, 7} becomes "3 5 7" and
     * then [3, 5, 7] again.
     */
    static public int[] readMultiFilterDivision(Context context, int type, int[] defaultIds) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String strIds = pref.getString(KEY_MULTIFILTER_DIVISION_PREFIX + type, intArrayToString(defaultIds));
        return stringToIntArray(strIds);
    }

    /**
     * Stores ids in the space-separated form that readMultiFilterDivision parses back.
     */
    static public void writeMultiFilterDivision(Context context, int type, int[] ids) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String strIds = intArrayToString(ids);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString(KEY_MULTIFILTER_DIVISION_PREFIX + type, strIds);
        edt.apply();
    }

    static public boolean readExposureEnabled(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(KEY_EXPOSURE_ENABLED, false);
    }

    static public void writeExposureEnabled(Context context, boolean enabled) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_EXPOSURE_ENABLED, enabled);
        edt.apply();
    }

    /**
     * Defaults to true, so the forced change applies until false is written; the Misskitten pair
     * below follows the same rule.
     */
    static public boolean readMaskForceChangeDreamlover(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(KEY_MASK_FORCE_DREAMLOVER, true);
    }

    static public void writeMaskForceChangeDreamlover(Context context, boolean forceChange) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_MASK_FORCE_DREAMLOVER, forceChange);
        edt.apply();
    }

    static public boolean readMaskForceChangeMisskitten(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(KEY_MASK_FORCE_MISSKITTEN, true);
    }

    static public void writeMaskForceChangeMisskitten(Context context, boolean forceChange) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_MASK_FORCE_MISSKITTEN, forceChange);
        edt.apply();
    }

    /**
     * A null stored value gives a new empty list. Otherwise Gson rebuilds the list, with
     * TimeStampBase as the element type taken from the TypeToken.
     */
    static public ArrayList<TimeStampManager.TimeStampBase> readTimeStampList(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String strTimeStampList = pref.getString(KEY_TIME_STAMP_LIST, null);
        return strTimeStampList == null ? new ArrayList<TimeStampManager.TimeStampBase>()
                : new Gson().fromJson(strTimeStampList, new TypeToken<ArrayList<TimeStampManager.TimeStampBase>>() {}.getType());
    }

    /**
     * Serializes the whole list with Gson and commits synchronously, replacing the previous list.
     */
    static public void writeTimeStampList(Context context, ArrayList<TimeStampManager.TimeStampBase> timeStampList) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        String strTimeStampList = new Gson().toJson(timeStampList);
        edit.putString(KEY_TIME_STAMP_LIST, strTimeStampList);
        edit.commit();
    }

    static public int readTimeStampSelected(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(KEY_TIME_STAMP_SELECTED, 0);
    }

    static public void writeTimeStampSelected(Context context, int id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(KEY_TIME_STAMP_SELECTED, id);
        edt.apply();
    }

    /**
     * The Rect is stored as Gson JSON of its fields and rebuilt the same way. Returns null when
     * nothing is stored.
     */
    static public Rect readTimeStampDrawRect(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String strRect = pref.getString(KEY_TIME_STAMP_DRAW_RECT, null);
        return strRect != null ? new Gson().fromJson(strRect, new TypeToken<Rect>() {}.getType()) : null;
    }

    /**
     * A null rect removes the key, so the reader returns null again. Either change is committed
     * synchronously.
     */
    static public void writeTimeStampDrawRect(Context context, Rect rect) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        if (rect != null) {
            String strRect = new Gson().toJson(rect);
            edit.putString(KEY_TIME_STAMP_DRAW_RECT, strRect);
        } else {
            edit.remove(KEY_TIME_STAMP_DRAW_RECT);
        }
        edit.commit();
    }

    /**
     * Joins the values with single spaces and no leading or trailing space. For example, {4, 12}
     * gives "4 12", and an empty array gives an empty string.
     */
    private static String intArrayToString(int[] array) {
        String strArray = "";
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                strArray += " ";
            }
            strArray += Integer.toString(array[i]);
        }
        return strArray;
    }

    /**
     * Inverse of intArrayToString: splits on single spaces and parses each piece. Null input
     * returns null. An empty string splits into one empty piece, which parseInt rejects with
     * NumberFormatException.
     */
    private static int[] stringToIntArray(String strIds) {
        int[] array = null;
        if (strIds != null) {
            String strArray[] = strIds.split(" ");
            array = new int[strArray.length];
            for (int i = 0; i < strArray.length; i++) {
                array[i] = Integer.parseInt(strArray[i]);
            }
        }
        return array;
    }

    /**
     * Returns camera controls to their starting state. It writes filter 0 through
     * CameraPreferences, then removes the multi filter, multi capture, mask index and multi filter
     * selection keys. It also removes the division key of every item in
     * ScreenLayoutMenu.MULTIFILTER_ITEMS and the time stamp selection and rect. Readers then fall
     * back to their defaults.
     */
    public static void resetCameraControls(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        CameraPreferences.writeFilter(context, 0);
        SharedPreferences.Editor edt = pref.edit();
        edt.remove(KEY_MULTIFILTER);
        edt.remove(KEY_MULTICAPTURE);
        edt.remove("pref_mask_index");
        edt.remove(KEY_MULTIFILTER_SELECTED);
        for (int i =0; i< ScreenLayoutMenu.MULTIFILTER_ITEMS.length; i++) {
            ScreenLayoutMenu.ScreenLayoutItem item = ScreenLayoutMenu.MULTIFILTER_ITEMS[i];
            edt.remove(KEY_MULTIFILTER_DIVISION_PREFIX + item.mId);
        }
        edt.remove(KEY_TIME_STAMP_SELECTED);
        edt.remove(KEY_TIME_STAMP_DRAW_RECT);
        edt.apply();
    }

    /**
     * The index is stored as a string and parsed back to an int; with nothing stored, "0" is
     * parsed to 0.
     */
    static public int readMultiFilter(Context context) {
        int defValue = 0;
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String strValue = SP.getString(KEY_MULTIFILTER, Integer.toString(defValue));
        return Integer.parseInt(strValue);
    }

    static public void writeMultiFilter(Context context, int index) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString(KEY_MULTIFILTER, Integer.toString(index));
        edt.apply();
    }

    /**
     * Same string-stored form as readMultiFilter, also defaulting to 0.
     */
    static public int readMultiCapture(Context context) {
        int defValue = 0;
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String strValue = SP.getString(KEY_MULTICAPTURE, Integer.toString(defValue));
        return Integer.parseInt(strValue);
    }

    public static final String KEY_MULTICAPTURE_AT_ONCE = "app_pref_multicapture_at_once_key";

    static public void writeMultiCapture(Context context, int index) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString(KEY_MULTICAPTURE, Integer.toString(index));
        edt.apply();
    }

    static public boolean readMultiCaptureAtOnce(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(KEY_MULTICAPTURE_AT_ONCE, false);
    }

    static public void writeMultiCaptureAtOnce(Context context, boolean isChecked) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_MULTICAPTURE_AT_ONCE, isChecked);
        edt.apply();
    }

    public static final String KEY_MULTIFILTER = "app_pref_camera_multifilter_key";

    public static final String KEY_MULTICAPTURE = "app_pref_camera_multicapture_key";

    /**
     * Defaults to 1, while most other new-indicator countdowns here start at 2 and the mask
     * button's at 3.
     */
    static public int readTimeStampNewIndicatorCountDown(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(KEY_TIME_STAMP_NEW_INDICATOR, 1);
    }

    static public void writeTimeStampNewIndicatorCountDown(Context context, int countdown) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(KEY_TIME_STAMP_NEW_INDICATOR, countdown);
        edt.apply();
    }

    static public int readHashtagSettingNewIndicatorCountDown(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(KEY_HASHTAG_SETTING_NEW_INDICATOR, 2);
    }

    static public void writeHashtagSettingNewIndicatorCountDown(Context context, int countdown) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(KEY_HASHTAG_SETTING_NEW_INDICATOR, countdown);
        edt.apply();
    }

    /**
     * Boolean indicators like this one default to true, so the new mark shows until false is
     * written.
     */
    static public boolean readMultiAtOnceNewIndicator(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(KEY_MULTI_CAPTURE_AT_ONCE_NEW_INDICATOR, true);
    }

    static public void writeMultiAtOnceNewIndicator(Context context, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_MULTI_CAPTURE_AT_ONCE_NEW_INDICATOR, show);
        edt.apply();
    }

    static public boolean readBeautNewIndicator(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(KEY_BEAUTY_NEW_INDICATOR, true);
    }

    static public void writeBeautNewIndicator(Context context, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_BEAUTY_NEW_INDICATOR, show);
        edt.apply();
    }

    static public int readMaskButtonNewIndicatorCountDown(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(KEY_MASK_BUTTON_NEW_INDICATOR, 3);
    }

    static public void writeMaskButtonNewIndicatorCountDown(Context context, int count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(KEY_MASK_BUTTON_NEW_INDICATOR, count);
        edt.apply();
    }

    static public boolean readImageEditNewIndicator(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(KEY_IMAGE_EDIT_NEW_INDICATOR, true);
    }

    static public void writeImageEditNewIndicator(Context context, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_IMAGE_EDIT_NEW_INDICATOR, show);
        edt.apply();
    }

    static public boolean readScreenLayoutNewIndicator(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getBoolean(KEY_SCREEN_LAYOUT_NEW_INDICATOR, true);
    }

    static public void writeScreenLayoutNewIndicator(Context context, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_SCREEN_LAYOUT_NEW_INDICATOR, show);
        edt.apply();
    }

    /**
     * Keys shared with the preference XML. PrefsFragment finds its items by these names, and the
     * photo-only removal list uses several of them, so renaming one requires the same change in
     * the XML.
     */
    public static final String key_settings_privacy_policy = "app_pref_settings_privacy_policy_key";
    public static final String key_settings_open_source_license = "app_pref_settings_open_source_license_key";
    public static final String key_settings_auto_save = "app_pref_settings_auto_save_key";
    public static final String key_settings_show_after_capture = "app_pref_settings_show_after_capture_key";
    public static final String key_settings_mirror_mode = "app_pref_settings_mirror_mode_key";
    public static final String key_settings_selfie_flipped = "app_pref_settings_selfie_flipped_key";
    public static final String key_settings_guide = "app_pref_settings_guide";
    public static final String key_settings_rate_this_app = "app_pref_settings_rate_this_app";
    public static final String key_settings_tell_your_friends = "app_pref_settings_tell_your_friends";
    public static final String key_settings_logo = "app_pref_settings_logo_key";
    public static final String key_settings_clear_hidden = "app_pref_settings_clear_hidden_key";
    public static final String key_settings_clear_position_x = "app_pref_settings_clear_position_x_key";
    public static final String key_settings_clear_position_y = "app_pref_settings_clear_position_y_key";
    public static final String key_settings_debug_mode = "app_pref_settings_debug_mode_key";
    public static final String key_settings_user_point = "app_pref_settings_user_point_key";
    public static final String key_settings_facedetection = "app_pref_settings_facedetection";
    public static final String key_settings_like_us_on_facebook = "app_pref_settings_like_us_on_facebook";
    public static final String key_settings_follow_us_on_instagram = "app_pref_settings_follow_us_on_instagram";
    public static final String key_settings_hi_milevex = "app_pref_settings_hi_milevex";

    /**
     * Defaults to 2 when never written; the MacaronBook, MacaronVideo and launcher countdowns
     * below share that default.
     */
    static public int readSettingNewIndicatorCountDown(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(KEY_SETTING_NEW_INDICATOR, 2);
    }

    static public void writeSettingNewIndicatorCountDown(Context context, int count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(KEY_SETTING_NEW_INDICATOR, count);
        edt.apply();
    }

    static public int readMacaronBookNewIndicatorCountDown(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(KEY_MACARONBOOK_NEW_INDICATOR, 2);
    }

    static public void writeMacaronBookNewIndicatorCountDown(Context context, int count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(KEY_MACARONBOOK_NEW_INDICATOR, count);
        edt.apply();
    }

    static public int readMacaronVideoNewIndicatorCountDown(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(KEY_MACARONVIDEO_NEW_INDICATOR, 2);
    }

    static public void writeMacaronVideoNewIndicatorCountDown(Context context, int count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(KEY_MACARONVIDEO_NEW_INDICATOR, count);
        edt.apply();
    }

    static public int readLauncherNewIndicatorCountDown(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return SP.getInt(KEY_LAUNCHER_NEW_INDICATOR, 2);
    }

    static public void writeLauncherNewIndicatorCountDown(Context context, int count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt(KEY_LAUNCHER_NEW_INDICATOR, count);
        edt.apply();
    }
}
