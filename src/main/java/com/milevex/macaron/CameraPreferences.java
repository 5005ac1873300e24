/*
 * Reads and writes camera settings as key/value pairs in SharedPreferences, each setting through a
 * static read/write pair that shares one key constant and a fallback value for when nothing is
 * stored. Simple values (booleans, ints, floats, longs) are stored directly. Lists of integer ids
 * and hashtag objects are stored as Gson JSON strings and rebuilt with a TypeToken on read. Most
 * pairs use the default shared preferences for the given Context, the generic getters and setters
 * go through getGlobalPreferences, and the beauty writers use whatever SharedPreferences the
 * caller passes in. Writing the hashtag list also stamps a revision value.
 */
package com.milevex.macaron;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milevex.macaron.submenu.HashTagManager;

import java.util.ArrayList;

public class CameraPreferences extends BasePreferences {

    public static final String INTENT_KEY_VIDEO_SETTING = "key_video_setting";

    public static final String KEY_FILTER                   = "app_pref_camera_filter_key";
    /**
     * The default filter id is kept as a String because readFilter and writeFilter store the
     * filter as text and parse it back to an int.
     */
    public static final String FILTER_DEFALT_VALUE          = Integer.toString(221);
    public static final String KEY_BEAUTY_VALUE          = "pref_camera_beauty_value_key";
    public static final float BEAUTY_FRONT_DEFAULT_VALUE = .5f;

    public static final String KEY_BEAUTY_ENABLE                = "pref_camera_beauty_enable_key";

    public static final String key_settings_video_frame_rate_max= "app_pref_settings_video_frame_rate_max";
    public static final String KEY_FILTER_FAVORITES             = "app_pref_filter_favorites_key";
    public static final String KEY_FAVORITE_SELECTED            = "app_pref_camera_filter_favorite_selected_key";
    public static final String KEY_VIDEO_RECORDING_HINT_COUNT   = "pref_video_recording_hint_countdown";

    public static final String key_settings_geo_tag         = "app_pref_settings_geo_tag_key";
    public static final String key_settings_shutter_mute    = "app_pref_settings_shutter_mute_key";
    /**
     * Prefix for per-filter keys: the filter id is appended, so filter 5 is stored under
     * "app_pref_filter_value_5".
     */
    public static final String key_pref_filter_value_with_id = "app_pref_filter_value_";
    public static final String key_pref_new_filters          = "app_pref_new_filters";
    public static final String KEY_MASK_SELECTED_ID          = "pref_mask_index";
    public static final String KEY_NEW_MASKS                 = "app_pref_new_masks";

    public static final String KEY_HASHTAG_REVISION         = "app_pref_hashtag_revision";
    public static final String KEY_HASHTAG_LIST             = "app_pref_hashtag_list";
    public static final String KEY_NEW_HASHTAGS             = "app_pref_new_hashtags";
    public static final String KEY_VIDEO_SCREENLAYOUT_SELECTED = "app_pref_video_screenlayout_selected";

    public CameraPreferences(Context ctxt, int res) {
        super(ctxt, res);
    }

    /**
     * Generic accessor for any boolean key, read from the store returned by getGlobalPreferences
     * rather than from the default shared preferences.
     */
    public static boolean getBoolean(Context context, String key, boolean defualtValue) {
        SharedPreferences pref = getGlobalPreferences(context);
        return pref.getBoolean(key, defualtValue);
    }
    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences pref = getGlobalPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defualtValue) {
        SharedPreferences pref = getGlobalPreferences(context);
        return pref.getInt(key, defualtValue);
    }
    /**
     * apply() updates the in-memory store at once and writes to disk in the background, so a read
     * right after this call already sees the new value.
     */
    public static void setInt(Context context, String key, int value) {
        SharedPreferences pref = getGlobalPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static boolean readGeoTag(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(key_settings_geo_tag, false);
    }

    public static void writeGeoTag(Context context, boolean enable) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key_settings_geo_tag, enable);
        editor.apply();
    }

    /**
     * Returns the stored filter id, or 221 when none is stored; a stored string that is not a
     * decimal integer makes Integer.parseInt throw NumberFormatException.
     */
    public static int readFilter(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(pref.getString(KEY_FILTER, FILTER_DEFALT_VALUE));
    }

    public static void writeFilter(Context context, int filter) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_FILTER, Integer.toString(filter));
        editor.apply();
    }

    /**
     * Each filter keeps its own strength, and a filter that was never adjusted reads as 1.0f.
     */
    public static float readFilterValue(Context context, int filterId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getFloat(key_pref_filter_value_with_id + filterId, 1.0f);
    }

    public static void writeFilterValue(Context context, int filterId, float filterValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key_pref_filter_value_with_id + filterId, filterValue);
        editor.apply();
    }

    /**
     * Serializes the whole list as one JSON array, for example [3,7] becomes "[3,7]", and replaces
     * any earlier value; commit() writes synchronously before returning.
     */
    public static void writeNewFilters(Context ctx, ArrayList<Integer> new_filter) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = data.edit();
        Gson gson = new Gson();
        String json = gson.toJson(new_filter);
        editor.putString(key_pref_new_filters, json);
        editor.commit();
    }

    /**
     * A missing key falls back to "" and produces a new empty list, so callers never have to
     * handle a null for that case.
     */
    public static ArrayList<Integer> readNewFilters(Context ctx) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = data.getString(key_pref_new_filters, "");
        ArrayList<Integer> new_filter;
        if (json.equals("")) {
            new_filter = new ArrayList<>();
        } else {
            new_filter = new Gson().fromJson(json, new TypeToken<ArrayList<Integer>>() {}.getType());
        }

        return new_filter;
    }

    public static boolean readFavoriteSelected(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(KEY_FAVORITE_SELECTED, false);
    }

    public static void writeFavoriteSelected(Context context, boolean selected) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_FAVORITE_SELECTED, selected);
        editor.apply();
    }

    /**
     * Same JSON round trip as readNewFilters, but under the favorites key; FavoriteManager reads
     * the favorites only through this method.
     */
    public static ArrayList<Integer> readFavorites(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = pref.getString(KEY_FILTER_FAVORITES, "");
        ArrayList<Integer> new_filter;
        if (json.equals("")) {
            new_filter = new ArrayList<>();
        } else {
            new_filter = new Gson().fromJson(json, new TypeToken<ArrayList<Integer>>() {}.getType());
        }

        return new_filter;
    }

    /**
     * The list is written as given, in its order and with any duplicates, and overwrites the
     * previously stored favorites.
     */
    public static void writeFavorites(Context context, ArrayList<Integer> new_filter) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = data.edit();
        Gson gson = new Gson();
        String json = gson.toJson(new_filter);
        editor.putString(KEY_FILTER_FAVORITES, json);
        editor.commit();
    }


    public static int readMaskId(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(KEY_MASK_SELECTED_ID, 0);
    }

    public static void writeMaskId(Context context, int index) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_MASK_SELECTED_ID, index);
        editor.apply();
    }

    /**
     * Defaults to 1 when no revision was ever stored; once writeHashTagList runs, the value
     * becomes a wall-clock time in milliseconds.
     */
    public static long readHashTagRevision(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(KEY_HASHTAG_REVISION, 1);
    }

    public static void writeHashTagRevision(Context context, long val) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_HASHTAG_REVISION, val);
        editor.apply();
    }

    /**
     * A missing key gives an empty list; any stored string is parsed by Gson into
     * HashTagManager.HashTag objects.
     */
    public static ArrayList<HashTagManager.HashTag> readHashTagList(Context context) {
        ArrayList<HashTagManager.HashTag> arrHashTagList = null;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String strHashTagList = pref.getString(KEY_HASHTAG_LIST, null);
        if (strHashTagList == null)
            arrHashTagList = new ArrayList<HashTagManager.HashTag>();
        else {
            Gson gson = new Gson();
            arrHashTagList = gson.fromJson(strHashTagList, new TypeToken<ArrayList<HashTagManager.HashTag>>(){}.getType());
        }
        return arrHashTagList;
    }

    public static void writeHashTagList(Context context, ArrayList<HashTagManager.HashTag> arrHashTagList) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // An empty or null list removes the key instead of storing "[]", and readHashTagList then
        // returns a fresh empty list for it.
        if (arrHashTagList == null || arrHashTagList.isEmpty())
            editor.remove(KEY_HASHTAG_LIST);
        else {
            Gson gson = new Gson();
            String strHashTagList = gson.toJson(arrHashTagList);
            editor.putString(KEY_HASHTAG_LIST, strHashTagList);
        }
        editor.commit();

        // Runs after the commit, so the revision changes only once the new list is on disk, and it
        // changes even when the list was cleared.
        writeHashTagRevision(context, System.currentTimeMillis());
    }

    public static int readScreenLayout(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(KEY_VIDEO_SCREENLAYOUT_SELECTED, 0);
    }

    public static void writeScreenLayout(Context context, int id) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_VIDEO_SCREENLAYOUT_SELECTED, id);
        editor.apply();
    }

    public static void writeNewHashtags(Context ctx, ArrayList<Integer> new_hashtag) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = data.edit();
        // A null or empty list removes the key, so readNewHashtags then returns null rather than
        // an empty list.
        if (new_hashtag == null || new_hashtag.isEmpty())
            editor.remove(KEY_NEW_HASHTAGS);
        else {
            Gson gson = new Gson();
            String json = gson.toJson(new_hashtag);
            editor.putString(KEY_NEW_HASHTAGS, json);
        }
        editor.commit();
    }

    /**
     * Returns null when the key is missing and the parsed list otherwise; callers must check for
     * null, as addNewHashtag does.
     */
    public static ArrayList<Integer> readNewHashtags(Context ctx) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = data.getString(KEY_NEW_HASHTAGS, null);
        ArrayList<Integer> new_hashtag = null;
        if (json != null && json.length() >= 0) {
            new_hashtag = new Gson().fromJson(json, new TypeToken<ArrayList<Integer>>() {}.getType());
        }

        return new_hashtag;
    }

    /**
     * Read-modify-write: loads the stored ids, starts a new list if none exist, appends the index
     * without checking for duplicates, and writes the whole list back.
     */
    public static void addNewHashtag(Context context, int index) {
        ArrayList<Integer> arrHashTagList = readNewHashtags(context);
        if (arrHashTagList ==null)
            arrHashTagList = new ArrayList<Integer>();
        arrHashTagList.add(index);
        writeNewHashtags(context, arrHashTagList);
    }

    /**
     * Takes the SharedPreferences from the caller, so the beauty settings go into whichever store
     * the caller chooses rather than a fixed one.
     */
    public static void writeBeautyEnable(SharedPreferences pref, boolean enable) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_BEAUTY_ENABLE, enable);
        editor.apply();
    }

    public static void writeBeautyValue(SharedPreferences pref, float val) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(KEY_BEAUTY_VALUE, val);
        editor.apply();
    }

    /**
     * Mirrors writeNewHashtags: a null or empty list deletes the key and anything else is stored
     * as JSON with a synchronous commit.
     */
    public static void writeNewMasks(Context ctx, ArrayList<Integer> new_masks) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = data.edit();
        if (new_masks == null || new_masks.isEmpty())
            editor.remove(KEY_NEW_MASKS);
        else {
            Gson gson = new Gson();
            String json = gson.toJson(new_masks);
            editor.putString(KEY_NEW_MASKS, json);
        }
        editor.commit();
    }

    /**
     * Returns null when no masks are stored, matching the key removal done by writeNewMasks for an
     * empty list.
     */
    public static ArrayList<Integer> readNewMasks(Context ctx) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = data.getString(KEY_NEW_MASKS, null);
        ArrayList<Integer> new_masks = null;
        if (json != null && json.length() >= 0) {
            new_masks = new Gson().fromJson(json, new TypeToken<ArrayList<Integer>>() {
            }.getType());
        }

        return new_masks;
    }

}
