/*
 * Base sub-menu entry: subclasses override getName for a label and getMenuBitmap for a drawn icon.
 */
package com.milevex.macaron.submenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One entry of a sub menu: an id and the drawable shown for it. Id -1 is the spacer between the
 * favourites and the other items.
 */
public class ImageMenuItem {
    public final int mId;
    public final int mResId;

    public ImageMenuItem(int id) {
        this(id, 0);
    }

    public ImageMenuItem(int id, int resId) {
        mId = id;
        mResId = resId;
    }

    /**
     * The label under the icon; null shows none.
     */
    public String getName(Context context) {
        return null;
    }

    public Bitmap getMenuBitmap(Context context) {
        // Decodes a new Bitmap on every call, owned by the caller; resource id 0, as the
        // one-argument constructor sets, gives null.
        return mResId != 0 ? BitmapFactory.decodeResource(context.getResources(), mResId) : null;
    }
}
