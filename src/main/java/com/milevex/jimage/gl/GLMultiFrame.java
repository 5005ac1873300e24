/*
 * Tiles one input texture col x row times over the output, center-cropping it so that each tile
 * keeps the aspect ratio of the whole frame. setMultiFrame precomputes one vertex quad per tile
 * and a single texture-coordinate quad that all tiles share. draw() binds the output buffer, sets
 * the texture coordinates, the texture and both matrices once in onPreDraw, then draws once per
 * tile with that tile's vertices.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class GLMultiFrame extends GLSingleFrame {
    // 设备显示时每帧画面分块数
    private int mCol;
    private int mRow;

    // 多帧画面显示的顶点坐标点集合
    protected ArrayList<FloatBuffer> mMultiFrame = new ArrayList<FloatBuffer>();
    /**
     * One crop shared by all tiles, built by getTexCoordArrayAt.
     */
    private FloatBuffer mTexCoordArray;

    public GLMultiFrame() {
        super();

        // mCol and mRow start at 0, so this 1x1 call always builds the arrays.
        setMultiFrame(1, 1);
    }

    /**
     * @param cols 单帧画面横向分块数
     * @param rows 单帧画面纵向分块数
     */
    public synchronized void setMultiFrame(int cols, int rows) {
        // Calling again with the same counts leaves the built arrays as they are.
        if (cols != mCol || rows != mRow) {
        	// 单帧画面分块
            mCol = cols;
            mRow = rows;
            // 初始化多帧顶点坐标集合数据
            mMultiFrame.clear();
            for (int j=0; j < mRow; j++) {
                for (int i=0; i < mCol; i++) {
                    mMultiFrame.add(GlUtil.createFloatBuffer(getVertexArrayAt(i, j)));
                }
            }
            // 纹理坐标根据横纵分块数进行裁剪
            mTexCoordArray = getTexCoordArrayAt(mCol, mRow);
        }
    }

    public boolean isMultiFrames() {
        return (mCol * mRow) > 1;
    }

    /**
     * Equal counts give a ratio of 1, for which getTexCoordArrayAt uses the uncropped coordinates.
     */
    public boolean isNoCropped() {
        return mCol == mRow;
    }

    @Override
    public FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    @Override
    protected void onPreDraw() {
        // 多帧时，这里仅仅设置纹理坐标集合
        GLES20.glVertexAttribPointer(mTexCoordsAttr, getCoordsPerVertex(),
                GLES20.GL_FLOAT, false, 0, getTexCoordArray());
        GLES20.glEnableVertexAttribArray(mTexCoordsAttr);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture);
        GLES20.glUniform1i(mInputTexture, 0);

        // The position matrix is always identity here, unlike GLSingleFrame, which uploads
        // mMVPMatrix.
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, mSTMatrix, 0);
    }

    @Override
    public void draw() {
        // 绑定输出帧缓冲区
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getOutputFrameBuffer());
        if (!isInitialized()) {
            onInit();
            checkGlError("onInit - " + getClass().getSimpleName());
        }

        GLES20.glUseProgram(getProgram());
        checkGlError("glUseProgram");

        onPreDraw();

        for (FloatBuffer floatBuffer : mMultiFrame) {
            GLES20.glVertexAttribPointer(mVerticesAttr, getCoordsPerVertex(),
                    GLES20.GL_FLOAT, false, 0, floatBuffer);
            GLES20.glEnableVertexAttribArray(mVerticesAttr);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertexCount());
        }
    }

    /**
     * @description
     *    切割纹理，保证显示区域宽高比
     */
    private FloatBuffer getTexCoordArrayAt(int col, int row) {
        // ratio is row/col. With cols = 2, rows = 1 it is 0.5, so offsetRight = 0.25 and x spans
        // [0.25, 0.75]. With cols = 1, rows = 2 it is 2, so offsetTop = 0.25 and y spans [0.25,
        // 0.75].
        FloatBuffer textureBuffer;
        float ratio = (float) row / col;
        if (ratio == 1) {
            textureBuffer = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
        } else {
	        float[] coords = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
	
	        if (ratio > 1) {
	        	// 竖向画面切割
	            float offsetTop = (1-(1/ratio))/2;
	            coords[1] = offsetTop;
	            coords[3] = offsetTop;
	            coords[5] = 1f - offsetTop;
	            coords[7] = 1f - offsetTop;
	        } else if (ratio < 1) {
	        	// 横向画面切割
	            float offsetRight = (1-ratio)/2;
	            coords[0] = offsetRight;
	            coords[2] = 1f - offsetRight;
	            coords[4] = offsetRight;
	            coords[6] = 1f - offsetRight;
	        }
	
	        textureBuffer = GlUtil.createFloatBuffer(coords);
        }
        return textureBuffer;
    }

    /**
     * Corners are ordered bottom-left, bottom-right, top-left, top-right for GL_TRIANGLE_STRIP.
     * With a 2x2 grid, tile (0, 0) becomes row 1 and gives x [-1, 0], y [0, 1], the top-left
     * quarter.
     */
    private float[] getVertexArrayAt(int col, int row) {
        // 顶点坐标位于中央屏幕，范围[-1, 1]
        float[] coords = new float[8];
        // 单位块的宽度和高度在范围[-1, 1]内，所以宽高都是2
        float span = Math.abs(1f - (-1f));
        float spanX = span / mCol;
        float spanY = span / mRow;

        // 调整纵向坐标，行号自上而下，坐标由-1开始直到+1
        row = mRow - row - 1;
        // left, bottom
        coords[0] = -1f+col * spanX;
        coords[1] = -1f+row * spanY;
        // right, bottom
        coords[2] = coords[0] + spanX;
        coords[3] = coords[1];
        // left, top
        coords[4] = coords[0];
        coords[5] = coords[1] + spanY;
        // right, top
        coords[6] = coords[2];
        coords[7] = coords[5];

        return coords;
    }
}
