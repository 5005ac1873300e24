/*
 * An image button that cycles through a list of drawables read from a styled attribute that names
 * a resource array. Each click moves the selection to the next icon, wrapping back to the first,
 * and shows it. setSelectIndex is the single place where the image, the index and the listener
 * callback change together. Its userInteraction flag is true only for clicks. Only the (Context,
 * AttributeSet) constructor loads the icon list; the other constructors leave mImageIds null.
 */
package com.milevex.macaron.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MultiToggleButton  extends ImageButton {
    private static final String TAG="MultiToggleButton";

    public interface OnSelectedChangeListener {
        void onSelectedChange(int selectedIndex, boolean userInteraction);
    }

    /**
     * Drawable resource ids, one per state, in the order clicks cycle through them.
     */
    private int[] mImageIds;
    private int mSelectIndex = 0;

    private OnSelectedChangeListener mSelectedChangeListener;

    public MultiToggleButton(Context context) {
        super(context);
    }

    public MultiToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiToggleButton);
        Resources res = context.getResources();

        // A missing attribute yields resource id 0, which getIds turns into null.
        mImageIds = getIds(res, a.getResourceId(R.styleable.MultiToggleButton_toggle_icons, 0));

        if (mImageIds != null && mImageIds.length > 0) {
            // Shows the first icon at construction, before any listener can be registered, so no
            // callback fires.
            setSelectIndex(0);
        }
        a.recycle();
    }

    public MultiToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener l) {
        mSelectedChangeListener = l;
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();

        // With one icon or none, a click leaves the index unchanged. With three icons the index
        // goes 0, 1, 2, 0.
        if (mImageIds != null && mImageIds.length > 1) {
            mSelectIndex++;
            if (mSelectIndex >= mImageIds.length)
                mSelectIndex = 0;
            setSelectIndex(mSelectIndex, true);
        }

        return result;
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    public void setSelectIndex(int index) {
        setSelectIndex(index, false);
    }

    public void setSelectIndex(int index, boolean userInteraction) {

        // An out-of-range index falls back to 0 instead of throwing, e.g. index 5 with three icons
        // selects 0.
        if (index < 0 || index >= mImageIds.length)
            index = 0;

        int resId = mImageIds[index];
        setImageResource(resId);

        mSelectIndex = index;

        // The listener fires even when the index did not change.
        if (mSelectedChangeListener != null)
            mSelectedChangeListener.onSelectedChange(mSelectIndex, userInteraction);
    }

    private int[] getIds(Resources res, int resId) {
        int[] ids;
        if (resId == 0) {
            ids = null;
        } else {
            TypedArray imageIds = res.obtainTypedArray(resId);
            int len = imageIds.length();
            ids = new int[len];
            for (int i = 0; i < len; i++)
                ids[i] = imageIds.getResourceId(i, 0);
            imageIds.recycle();
        }
        return ids;
    }
}
