/*
 * Splits the input frame into a col x row grid, runs each cell through its own filter, and puts
 * the results together in one output frame buffer. setMultiFilter builds two quads per cell:
 * texture coordinates that pick the cell out of the source, and vertices that place it in the
 * output. Both lists are kept in the same row-major order as mFilters. draw() first destroys the
 * filters waiting in mDeleteQueue on the GL thread. Then, for each cell, it copies that cell of
 * mFilterSourceTexture into mMultiFrameBuffer, lets the cell's filter process it, and draws the
 * result into the cell's place in the output buffer. setMultiFilter has to run before draw(),
 * which indexes all three lists with mCol * j + i.
 */
package com.milevex.jimage.gl;

import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class GLMultiFilter extends GLFilterGroup {
    private static final String TAG = "GLMultiFilter";

    private static final boolean USE_FILTER_REGION = false;

    /**
     * Filters taken out of the grid wait here until draw() destroys them. The list is guarded by
     * its own monitor, separate from this object's lock.
     */
    ArrayList<GLFilterBase> mDeleteQueue = new ArrayList<GLFilterBase>();

    /**
     * Scratch buffer the size of one cell (mWidth/mCol x mHeight/mRow), reused for every cell in
     * turn.
     */
    GLFrameBuffer mMultiFrameBuffer = new GLFrameBuffer();

    /**
     * Per-cell texture coordinates selecting the cell's part of the source; indexed like mFilters.
     */
    ArrayList<FloatBuffer> mMultiTexCoordArray = new ArrayList<FloatBuffer>();

    /**
     * Per-cell vertex quads in [-1, 1] placing each processed cell in the output; indexed like
     * mFilters.
     */
    ArrayList<FloatBuffer> mMultiVertexArray = new ArrayList<FloatBuffer>();

    private int mRow;

    private int mCol;

    /**
     * Scratch quad reused for every cell: it is filled with texture coordinates, then converted in
     * place to vertex coordinates.
     */
    private float[] coords = new float[8];

    /**
     * @description
     *    将画面分割成多个区域，每个区域特效处理成不同效果
     *
     * @param col 列数
     * @param row 行数
     * @param filters 各区域的特效，按行优先排列
     */
    public synchronized void setMultiFilter(int col, int row, ArrayList<GLFilterBase> filters) {
        // filters must hold at least col * row entries, or filters.get() throws partway through
        // the rebuild.
        mCol = col;
        mRow = row;
        mMultiTexCoordArray.clear();
        mMultiVertexArray.clear();
        // The old cells' filters are destroyed on the GL thread like those setFilterAt() replaces,
        // unless they are given again.
        synchronized (mDeleteQueue) {
            // removeAll keeps filters that are passed in again from being destroyed while still in
            // use.
            mDeleteQueue.addAll(mFilters);
            mDeleteQueue.removeAll(filters);
        }
        mFilters.clear();
        mInitialFilters.clear();
        // 初始化纹理坐标数组和顶点范围数组
        for (int j=0; j < mRow; j++) {
            for (int i=0; i < mCol; i++) {
            	// 处理filter或使用功能类
                int index = mCol * j + i;
                // Row-major index, e.g. with 3 columns the cell in column 1, row 2 is 3 * 2 + 1 =
                // 7.
                GLFilterBase filter = filters.get(index);
                if (filter == null) {
                    filter = new GLFilterBase();
                }
                if (filter != null) {
                    // 更新Filter纹理坐标数据
                    RectF rect = getDivisionRect(i, j);
                    // x of vertices 0 and 2: left
                    coords[0] = coords[4] = rect.left;
                    // y of vertices 2 and 3: top
                    coords[5] = coords[7] = rect.top;
                    // x of vertices 1 and 3: right
                    coords[2] = coords[6] = rect.right;
                    // y of vertices 0 and 1: bottom
                    coords[1] = coords[3] = rect.bottom;
                    // For a 2x2 grid, cell (0, 0) gives left 0, right 0.5, top 1, bottom 0.5.
                    // Texture space has its origin at the bottom left, so row 0 is the upper half.
                    mMultiTexCoordArray.add(GlUtil.createFloatBuffer(coords));
                    // 更新顶点范围数据
                    for (int k=0; k < coords.length; k++) {
                        // convert to vertex array([-1, 1])
                        coords[k] = coords[k] * 2 - 1;
                    }
                    // The same cell becomes x in [-1, 0] and y in [0, 1], the top-left quarter of
                    // the output.
                    mMultiVertexArray.add(GlUtil.createFloatBuffer(coords));

                    addFilter(filter);
                }
            }
        }
    }

    /**
     * An index outside the current grid is ignored. A null filter is replaced by a plain
     * GLFilterBase.
     */
    public synchronized void setFilterAt(int index, GLFilterBase filter) {
        if (index >= 0 && index < mFilters.size()) {
            if (filter == null) {
                filter = new GLFilterBase();
            }
            // 移除原有filter
            GLFilterBase oldFilter = mFilters.get(index);
            // waiting destroy in GLES20 thread
            synchronized(mDeleteQueue) {
                mDeleteQueue.add(oldFilter);
            }
            // remove oldFilter if it's initial filter
            if (mInitialFilters.contains(oldFilter)) {
                mInitialFilters.remove(oldFilter);
            }
            // new filter
            mFilters.set(index, filter);
            if (filter != null) {
                // Only a filter whose nextAvailableTextureIndex() is nonzero joins
                // mInitialFilters; draw() feeds those the source texture at slot 0 every frame.
                if (filter.nextAvailableTextureIndex() != 0) {
                    mInitialFilters.add(filter);
                }
            }
        }
    }

    /**
     * @description
     *    获取指定编号在纹理上对应的块，块编号从0开始，从左向右，从上到下增加
     *
     * @param col 列坐标
     * @param row 行坐标
     * @return
     *    区域坐标，左下角为原点
     */
    private RectF getDivisionRect(int col, int row) {
        // The rect is built with top (1/mRow) above bottom (0), so height() is negative and
        // offset(dx, -dy) moves it upward. Example for mRow = mCol = 2, cell (0, 0): width 0.5,
        // height -0.5, dy = (2-0-1) * -0.5 = -0.5, so the rect moves up by 0.5 to top 1, bottom
        // 0.5.
        RectF rect = new RectF(0, 1.0f/mRow, 1.0f/mCol, 0);
        rect.offsetTo(0, 1.0f/mRow);
        float dx = col * rect.width();
        float dy = (mRow-row-1) * rect.height();
        rect.offset(dx, -dy);
        return rect;
    }

    /**
     * Ignored: the cells are drawn straight into this group's own output buffer.
     */
    @Override
    public void setOutputFilter(GLFilterBase filter) {
        // nothing
    }

    @Override
    public void setOutputSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mOutputFrameBuffer.prepareFrameBuffer(mWidth, mHeight);
    }

    @Override
    public void destroy() {
        mMultiFrameBuffer.destroy();
        mMultiTexCoordArray.clear();
        mMultiVertexArray.clear();
        super.destroy();
    }

    @Override
    public void init() {
        super.init();
        mMultiFrameBuffer.init();

        // Filters still queued at init are dropped from the queue without destroy() being called.
        synchronized (mDeleteQueue) {
            mDeleteQueue.clear();
        }
    }

    @Override
    public synchronized void draw() {
        synchronized(mDeleteQueue) {
            if (!mDeleteQueue.isEmpty()) {
                for (GLFilterBase filter : mDeleteQueue) {
                    if (filter != null) {
                        filter.destroy();
                    }
                }
                mDeleteQueue.clear();
            }
        }

        if (!isInitialized()) {
            onInit();
            checkGlError("onInit - " + getClass().getSimpleName());
        }

        for (GLFilterBase item : mInitialFilters) {
            item.setInputFrameBuffer(mFilterSourceTexture, 0);
        }

        // Integer division drops the remainder, e.g. 1080x1920 split 2x3 gives 540x640 cells.
        mMultiFrameBuffer.prepareFrameBuffer(mWidth/mCol, mHeight/mRow);

        int index;
        for (int j=0; j < mRow; j++) {
            for (int i=0; i < mCol; i++) {
            	// 处理filter或使用功能类
                index = mCol * j + i;
                GLFilterBase filter = mFilters.get(index);
                // 局部画面处理Filter
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mMultiFrameBuffer.getFrameBuffer());
                GLES20.glViewport(0, 0, mMultiFrameBuffer.getWidth(), mMultiFrameBuffer.getHeight());
                GLES20.glUseProgram(getProgram());
                checkGlError("glUseProgram");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture);
                GLES20.glUniform1i(mInputTexture, 0);

                // 顶点坐标数组
                GLES20.glVertexAttribPointer(mVerticesAttr, getCoordsPerVertex(),
                        GLES20.GL_FLOAT, false, 0, getVertexArray());
                GLES20.glEnableVertexAttribArray(mVerticesAttr);
                // 纹理坐标数组
                GLES20.glVertexAttribPointer(mTexCoordsAttr, getCoordsPerVertex(),
                        GLES20.GL_FLOAT, false, 0, mMultiTexCoordArray.get(index));
                GLES20.glEnableVertexAttribArray(mTexCoordsAttr);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertexCount());
                checkGlError("glDrawArrays");

                // 提取帧缓冲区画面
                int textureId = mMultiFrameBuffer.getTexture();
                // If the filter is null, the unfiltered cell texture is used as it is.
                if (filter != null) {
                    filter.setOutputSize(
                            mMultiFrameBuffer.getWidth(), mMultiFrameBuffer.getHeight());
                    filter.setInputFrameBuffer(mMultiFrameBuffer.getTexture());
                    filter.draw();
                    textureId = filter.getOutputTexture();
                }
  
                // 绑定画面处理完毕，写入输出画面缓冲区
                bindOutputFrameBuffer();
                checkGlError("bindOutputFrameBuffer(" + mCol + "x" + mRow + "), index=" + index);
                GLES20.glViewport(0, 0, mWidth, mHeight);
                GLES20.glUseProgram(getProgram());
                checkGlError("glUseProgram(" + mCol + "x" + mRow + "), index=" + index);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(mInputTexture, 0);

                // 顶点坐标数组
                GLES20.glVertexAttribPointer(mVerticesAttr, getCoordsPerVertex(),
                        GLES20.GL_FLOAT, false, 0, mMultiVertexArray.get(index));
                GLES20.glEnableVertexAttribArray(mVerticesAttr);
                // 纹理坐标数组
                GLES20.glVertexAttribPointer(mTexCoordsAttr, getCoordsPerVertex(),
                        GLES20.GL_FLOAT, false, 0, getTexCoordArray());
                GLES20.glEnableVertexAttribArray(mTexCoordsAttr);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertexCount());
                checkGlError("glDrawArrays");
            }
        }
    }
}
