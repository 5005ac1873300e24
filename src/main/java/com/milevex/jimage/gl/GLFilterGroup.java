/*
 * Holds an ordered list of child filters and treats them as one filter. Lifecycle calls, output
 * size, region and value settings fan out to every child, and getOutputFrame returns the output
 * filter's frame. By default draw chains the children in list order, each reading the previous
 * child's output texture. The last filter added becomes the output unless a subclass picks another
 * one with setOutputFilter. Children that report a nonzero nextAvailableTextureIndex are also kept
 * in mInitialFilters and receive the group's source texture in slot 0 before each draw.
 */
package com.milevex.jimage.gl;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter group use for multiple filters.
 */
@SuppressWarnings("unused")
public class GLFilterGroup extends GLFilterBase {
    private static final String TAG = "GLFilterGroup";

    /**
     * The filter whose frame stands for the group's result; it is null until a filter is added and
     * again after destroy.
     */
    protected GLFilterBase mOutputFilter;

    protected List<GLFilterBase> mFilters;
    /**
     * Multi-input children that need the group source in slot 0 on top of their chained input.
     */
    protected List<GLFilterBase> mInitialFilters;

    public GLFilterGroup() {
        this(null);
    }

    /**
     * The given list is kept rather than copied, so later addFilter calls append to it; a
     * non-empty list makes its last element the output filter.
     */
    public GLFilterGroup(List<GLFilterBase> filters) {
        mFilters = filters;
        if (mFilters == null) {
            mFilters = new ArrayList<GLFilterBase>();
        }
        else if (!mFilters.isEmpty()) {
            setOutputFilter(filters.get(mFilters.size() - 1));
        }
        mInitialFilters = new ArrayList<GLFilterBase>();
    }

    /**
     * Null is ignored; each added filter replaces the output filter, so the last one added wins
     * unless setOutputFilter is called afterwards.
     */
    public synchronized GLFilterGroup addFilter(GLFilterBase filter) {
        if (filter != null) {
            mFilters.add(filter);
            setOutputFilter(filter);

            if(filter.nextAvailableTextureIndex() != 0) {
                mInitialFilters.add(filter);
            }
        }
        return this;
    }

    public synchronized GLFilterGroup addFilters(ArrayList<GLFilterBase> filters) {
        if (filters != null && !filters.isEmpty()) {
            mFilters.addAll(filters);
            setOutputFilter(filters.get(filters.size() - 1));

            for(GLFilterBase filter: filters) {
                if(filter.nextAvailableTextureIndex() != 0) {
                    mInitialFilters.add(filter);
                }
            }
        }
        return this;
    }

    public void setOutputFilter(GLFilterBase filter) {
        mOutputFilter = filter;
    }

    @Override
    public GLFrameBuffer getOutputFrame() {
        return mOutputFilter != null ? mOutputFilter.getOutputFrame() : super.getOutputFrame();
    }

    @Override
    public void destroy() {
        for (GLFilterBase filter : mFilters) {
            filter.destroy();
        }
        mFilters.clear();
        mOutputFilter = null;
        super.destroy();
    }

    @Override
    public void init() {
        for (GLFilterBase filter : mFilters) {
            filter.init();
        }
        super.init();
    }

    @Override
    public void setOutputSize(int width, int height) {
        // The group's own frame is sized only when no output filter stands for it; width and
        // height are still stored on the group and passed to every child.
        if (mOutputFilter == null) {
            super.setOutputSize(width, height);
        }
        mWidth = width;
        mHeight = height;
        for (GLFilterBase filter : mFilters) {
            filter.setOutputSize(width, height);
        }
    }

    @Override
    public GLFilterBase supportValueRange(boolean support) {
        for (GLFilterBase filter : mFilters) {
            if (filter != null) {
                filter.supportValueRange(support);
            }
        }
        return super.supportValueRange(support);
    }

    @Override
    public boolean isSupportValueRange() {
        for (GLFilterBase filter : mFilters) {
            if (filter != null && filter.isSupportValueRange()) {
                return true;
            }
        }
        return super.isSupportValueRange();
    }

    @Override
    public void setValue(float value) {
        super.setValue(value);
        for (GLFilterBase filter : mFilters) {
            if (filter != null) {
                filter.setValue(value);
            }
        }
    }

    @Override
    public void setRegion(float left, float top, float right, float bottom) {
        super.setRegion(left, top, right, bottom);
        for (GLFilterBase filter : mFilters) {
            filter.setRegion(left, top, right, bottom);
        }
    }

    @Override
    public synchronized void draw() {
        for (GLFilterBase filter : mInitialFilters) {

            filter.setInputFrameBuffer(mFilterSourceTexture, 0);
        }

        if (mFilters != null) {
            int size = mFilters.size();
            // For example, with children A then B, A reads the source, B reads A's output texture,
            // and B, as the output filter, holds the result.
            int nextTexture = mFilterSourceTexture;
            for (int i = 0; i < size; i++) {
                GLFilterBase filter = mFilters.get(i);
                filter.setInputFrameBuffer(nextTexture);
                filter.draw();
                nextTexture = filter.getOutputTexture();
            }
        }
    }
}
