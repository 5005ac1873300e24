/*
 * Keeps the user's favorite filter ids as an ordered list stored through CameraPreferences. Each
 * operation reads the whole list from preferences, changes that copy and writes it back whole.
 * checkValidation drops ids that no longer match an item from FilterMenu.getItems().
 */
package com.milevex.macaron;

import android.content.Context;
import android.util.Log;

import com.milevex.macaron.submenu.FilterMenu;
import com.milevex.macaron.submenu.ImageMenuItem;

import java.util.ArrayList;

public class FavoriteManager {
    private static final String TAG = "FavoriteManager";

    /**
     * An id of 0 is always put at the front and 0 is returned; any other id is appended and its
     * index returned, so adding 209 to [130, 201] gives [130, 201, 209] and returns 2.
     */
    public static int addFavorite(final Context context, int id) {
        ArrayList<Integer> favorites  = getFavoriteList(context);
        int position = 0;
        if (id == 0) {
            favorites.add(0, id);
        } else {
            favorites.add(id);
            position = favorites.size()-1;
        }
        setFavoriteList(context, favorites);
        return position;
    }

    public static int removeFavoriteId(final Context context, int id) {
        ArrayList<Integer> favorites  = getFavoriteList(context);
        int i;
        for (i = 0; i < favorites.size(); i++) {
            // The Integer from the list is unboxed before ==, so values are compared, not object
            // identity.
            if (favorites.get(i) == id) {
                // remove(int) removes by position; only the first match is removed and its former
                // index is returned.
                favorites.remove(i);
                setFavoriteList(context, favorites);
                return i;
            }
        }
        return -1;
    }

    public static int getCount(Context context) {
        ArrayList<Integer> favorites  = getFavoriteList(context);
        return favorites != null ? favorites.size() : 0;
    }

    /**
     * Compares as a multiset: each id in list removes one equal id from the freshly read copy.
     * [2,1,2] matches stored [1,2,2], but [1,1] against [1,2] leaves 2 behind and gives false. Two
     * nulls count as equal.
     */
    public static boolean equal(Context context, ArrayList<Integer> list) {
        boolean result = false;
        ArrayList<Integer> favorites  = getFavoriteList(context);
        if (favorites != null && list != null) {
            if (favorites.size() == list.size()) {
                for (Integer arrayId : list) {
                    for (Integer favId : favorites) {
                        if (arrayId.equals(favId)) {
                            favorites.remove(favId);
                            // The break leaves the inner loop right after the removal, so
                            // iteration never continues over the changed list.
                            break;
                        }
                    }
                }
                if (favorites.size() <= 0)
                    result = true;
            }
        } else {
            if (favorites == list)
                result = true;
        }

        return result;
    }

    public static ArrayList<Integer> getFavoriteList(final Context context) {
         return CameraPreferences.readFavorites(context);
    }

    public static void setFavoriteList(final Context context, ArrayList<Integer> favorites) {
        CameraPreferences.writeFavorites(context, favorites);
    }

    /**
     * Returns the ids as one space-separated string: "130 201 209".
     */
    public static String getDefaultList() {
        return String.valueOf(130) + " " +
                String.valueOf(201) + " " +
                String.valueOf(209);
    }

    public static void checkValidation(final Context context) {
        ArrayList<Integer> favorites  = getFavoriteList(context);
        ImageMenuItem[] items = FilterMenu.getItems();
        boolean bFind;

        // Stale ids are collected first and removed after the loop, because removing from
        // favorites while iterating over it would throw ConcurrentModificationException.
        ArrayList<Integer> deleteFavorites = new ArrayList<Integer>();
        for (Integer fav : favorites) {
            bFind = false;
            for (ImageMenuItem item : items) {
                if (item.mId == fav.intValue()) {
                    bFind = true;
                    break;
                }
            }
            if (!bFind) {
                deleteFavorites.add(fav);
            }
        }
        if (!deleteFavorites.isEmpty()) {
            Log.d(TAG, "current favorites = " + favorites.toString());

            for (Integer fav : deleteFavorites) {
                // remove(Object) on an Integer removes by value; a duplicated stale id is
                // collected once per occurrence, so every copy is removed.
                favorites.remove(fav);
            }
            setFavoriteList(context, favorites);
            Log.d(TAG, "updated favorites = " + favorites.toString());
        }
    }
}
