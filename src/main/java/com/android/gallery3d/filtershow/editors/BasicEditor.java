package com.android.gallery3d.filtershow.editors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.android.gallery3d.filtershow.controller.BasicSlider;
import com.android.gallery3d.filtershow.filters.FilterGLRepresentation;

/**
 * An editor panel: its layout inflated into the editor frame, the representation it edits, and
 * a listener told when a control changes that representation.
 */
public class BasicEditor {
    public interface OnRepresentationChangedListener {
        void onRepresentationChanged(FilterGLRepresentation representation);
    }

    protected final int mID;
    private final int mLayoutId;
    private final int mViewId;

    protected Context mContext;
    protected View mView;
    protected BasicSlider mControl;
    protected FilterGLRepresentation mLocalRepresentation;
    private OnRepresentationChangedListener mListener;

    public BasicEditor(int id, int layoutId, int viewId) {
        mID = id;
        mLayoutId = layoutId;
        mViewId = viewId;
    }

    public boolean useUtilityPanel() {
        return true;
    }

    /**
     * Replaces what the frame shows with this editor's layout.
     */
    public void createEditor(Context context, FrameLayout frameContainer) {
        mContext = context;
        frameContainer.removeAllViews();
        LayoutInflater.from(context).inflate(mLayoutId, frameContainer, true);
        mView = frameContainer.findViewById(mViewId);
        updateText();
    }

    public void setLocalRepresentation(FilterGLRepresentation representation) {
        mLocalRepresentation = representation;
    }

    public FilterGLRepresentation getLocalRepresentation() {
        return mLocalRepresentation;
    }

    public void setOnRepresentationChangedListener(OnRepresentationChangedListener listener) {
        mListener = listener;
    }

    /**
     * Called by the controls after they changed the representation.
     */
    public void commitLocalRepresentation() {
        if (mListener != null) {
            mListener.onRepresentationChanged(mLocalRepresentation);
        }
    }

    protected void updateText() {
    }
}
