/*
 * Gathers stateless static helpers for an Android app: gated debug logging, FileProvider share
 * URIs, a heap check that can end the process, bitmap border drawing and ImageView sizing, SIM,
 * network and locale queries, URL and toast shortcuts, and an MD5 hex digest. No method keeps
 * state of its own. debugLog and processKillLowMemory read the global flags in AppContants, so
 * their behaviour follows whatever those flags hold at call time. The Korean checks build on
 * getCountryIso and getSystemLanguage, and the resource-id toast overload resolves its text and
 * then delegates to the String overload.
 */
package com.milevex.macaron.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppUtil {
    private static final String TAG = "AppUtil";

    /**
     * Writes at debug level only while AppContants.BUILD_DEBUG is true, so release runs log
     * nothing through here; AppContants.setMaxTextureSize and processKillLowMemory log through it.
     */
    public static void debugLog(String tag, String log) {
        if (AppContants.BUILD_DEBUG) {
            Log.d(tag, log);
        }
    }

    public static Uri getShareUri(Context context, File file) {
        // The authority is the package name plus ".fileprovider"; a FileProvider with exactly this
        // authority must be declared, and the file must lie in one of its configured paths, or
        // getUriForFile throws IllegalArgumentException.
        String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(context, authority, file);
    }

    // ProcessKill when active low memory flag(low memory) or allocation memory over 70% of max memory
    public static void processKillLowMemory() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        // Used heap is the heap the runtime has reserved minus its free part; maxMemory is the
        // ceiling the heap may grow to.
        long allocMemory = totalMemory - Runtime.getRuntime().freeMemory();
        debugLog(TAG, "maxMemory:" + maxMemory + ", totalMemory:" + totalMemory + ", allocMemory:" + allocMemory);

        // Either the low-memory flag or usage above 70% triggers the kill, e.g. with a 256 MB
        // ceiling the limit is 179.2 MB, so 180 MB in use ends the process.
        if (AppContants.WARNING_LOW_MEMORY || allocMemory > maxMemory * 0.7f) {
            // many allocation memory. so unstable process(Android Lifecycle)
            // process kill.
            Log.e(TAG, "low memory, process kill");
            // Killing the own pid ends the app at once, so nothing after this call runs and no
            // lifecycle callbacks follow.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static void drawBorder(Bitmap bitmap) {
        // A Canvas can only wrap a mutable bitmap, so null or immutable bitmaps are left untouched
        // instead of failing.
        if (bitmap == null || bitmap.isMutable() == false) {
            return;
        }

        // The stroke is one fifteenth of the shorter side, e.g. 300x450 gives 20 px; the stroke is
        // centred on the bitmap edge, so about half of it falls outside and about 10 px show.
        int borderSize = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 15;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);
        paint.setColor(0xff8e8e8e);
        paint.setAntiAlias(true);
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
    }

    public static void makeFitRatioImageView(ImageView preview) {
        if (preview == null) {
            return;
        }

        // Width is 0 until the view has been laid out, and in that case the layout params are not
        // changed.
        int viewWidth = preview.getWidth();
        if (viewWidth > 0) {
            // A 60% height is the fallback, e.g. a 1000 px wide view gets 600 px when there is no
            // drawable or its size is unknown.
            int fixHeight = (int) (viewWidth * 0.6f);

            Drawable image = preview.getDrawable();
            if (image != null) {
                int srcWidth = image.getIntrinsicWidth();
                int srcHeight = image.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, which keeps the fallback height.
                if (srcWidth > 0 && srcHeight > 0) {
                    // Keeps the drawable's aspect ratio at the view's width; multiplying before
                    // dividing keeps integer precision, e.g. a 1000 px view and a 400x300 image
                    // give 1000*300/400 = 750.
                    fixHeight = viewWidth * srcHeight / srcWidth;
                    Log.e("NativeDialog", "new ratio = " + (srcHeight / (float) srcWidth));
                }
            }

            // The view must already have layout params here, since the height is written into them
            // and then reapplied so a new layout pass picks it up.
            ViewGroup.LayoutParams params = preview.getLayoutParams();
            params.height = fixHeight;
            preview.setLayoutParams(params);
        }
    }

    /**
     * SIM country ISO code
     *
     * @param context
     * @return - device sim install country code
     */
    public static String getCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the country of the SIM card, not of the current network; compare
        // getNetworkCountryIso.
        return tm.getSimCountryIso();
    }

    public static String getNetworkCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    /**
     * Network operator name
     *
     * @param context
     * @return - current network operator name
     */
    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    /**
     * @param context
     * @return - roaming check
     */
    public static boolean getRoamingState(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isNetworkRoaming();
    }

    /**
     * System language
     *
     * @param con
     * @return - System Language check. Unsupported languages fall back to "en".
     */
    public static String getLanguage(Context con) {
        String ConLang = con.getResources().getConfiguration().locale.getLanguage();

        // Each supported language is only logged; the value returned is the language code itself.
        if (ConLang.equals(Locale.KOREAN.toString())) {
            Log.d(TAG, "System language is KOREAN.");
        } else if (ConLang.equals(Locale.ENGLISH.toString())) {
            Log.d(TAG, "System language is ENGLISH.");
        } else if (ConLang.equals(Locale.JAPANESE.toString())) {
            Log.d(TAG, "System language is JAPANESE.");
        } else if (ConLang.equals(Locale.CHINESE.toString())) {
            Log.d(TAG, "System language is CHINESS.");
        } else if (ConLang.equals("in")) {
            Log.d(TAG, "System language is INDONESIAN.");
        } else {
            // Any other language falls back to "en", so the result is one of ko, en, ja, zh, in or
            // en.
            ConLang = "en";
            Log.d(TAG, "System language is other. set default(en)");
        }

        return ConLang;
    }

    /**
     * @param context
     * @return - System Language check.
     */
    public static String getSystemLanguage(Context context) {
        Locale systemLocale = context.getResources().getConfiguration().locale;

        return systemLocale.getLanguage();
    }

    /**
     * @param context
     * @return - System Language check.
     */
    public static boolean isKoreanLanguage(Context context) {
        Locale systemLocale = context.getResources().getConfiguration().locale;
        String language = systemLocale.getLanguage();
        String strLanguage = "ko";
        // Calling equalsIgnoreCase on the literal means a null language yields false instead of
        // throwing.
        if (strLanguage.equalsIgnoreCase(language)) {
            return true;
        }

        return false;
    }

    /**
     * @param context
     * @return -> device sim install country check || system language
     */
    public static boolean isKorean(Context context) {
        // A null context returns false without querying anything.
        if (context != null) {
            String countryIso = AppUtil.getCountryIso(context);
            String StrLang = AppUtil.getSystemLanguage(context);

            String strKorea = "kr";

            // Either test is enough: a SIM country of "kr" in any case, or a Korean system
            // language even with a foreign or absent SIM.
            if ((strKorea.compareToIgnoreCase(countryIso) == 0) ||
                    (StrLang != null && StrLang.equals(Locale.KOREAN.toString()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param context
     * @return -> device sim install country check
     */
    public static boolean isKoreanTight(Context context) {
        String countryIso = AppUtil.getCountryIso(context);
        String strKorea = "kr";

        // Only the SIM country counts here, so a Korean-language device with a foreign SIM returns
        // false, unlike isKorean.
        return strKorea.compareToIgnoreCase(countryIso) == 0;
    }

    public static void openUrl(Activity activity, int strUrlId) {
        // The string resource must hold a full URL; startActivity throws ActivityNotFoundException
        // if no installed app handles the view intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(strUrlId)));
        activity.startActivity(intent);
    }

    public static void showToast(Context context, int strResourceId, Object... formatArgs) {
        String strText;
        // Varargs called with no arguments arrive as an empty array, so the plain getString is
        // used; with arguments the resource is treated as a format string.
        if (formatArgs != null && formatArgs.length > 0) {
            strText = context.getResources().getString(strResourceId, formatArgs);
        } else {
            strText = context.getResources().getString(strResourceId);
        }

        showToast(context, strText);
    }

    public static void showToast(Context context, String strText) {
        Toast.makeText(context, strText, Toast.LENGTH_SHORT).show();
    }

    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so -1 gives "ff" and not
                // "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single digits, e.g. 0x0A gives "a" then "0a", so the 16 digest bytes always
                // yield 32 hex characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The empty string is only reached when the MD5 algorithm is not available.
        return "";
    }
}
