package com.android.gallery3d.filtershow.filters;

/**
 * One GL filter of the editor with its strength, a fraction from 0 to 1 as the renderer takes it.
 */
public class FilterGLRepresentation {
    private final int mFilterId;
    private final int mTextId;
    private float mValue;

    public FilterGLRepresentation(int filterId, int textId, float value) {
        mFilterId = filterId;
        mTextId = textId;
        mValue = value;
    }

    public int getFilterId() {
        return mFilterId;
    }

    /**
     * The string resource of the filter's name.
     */
    public int getTextId() {
        return mTextId;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = value;
    }

    /**
     * Filter id 0 is the original picture, which has no strength to set.
     */
    public boolean showParameterValue() {
        return mFilterId != 0;
    }
}
