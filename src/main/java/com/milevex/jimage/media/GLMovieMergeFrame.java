/*
 * Draws one input texture into a single tile of a multi-tile layout in the output framebuffer.
 * setInputFrameBuffer stores the texture and tile index, which later draws read. draw binds the
 * output framebuffer, and drawSelf initializes lazily, sets uniforms in onPreDraw, takes the
 * tile's vertices and blends the tile in.
 */
package com.milevex.jimage.media;

import android.opengl.GLES20;

import com.milevex.jimage.gl.GLMultiFrame;

import java.nio.FloatBuffer;

public class GLMovieMergeFrame extends GLMultiFrame {
    private final String TAG = GLMovieMergeFrame.class.getName();
    private static final boolean VERBOSE = false;

    private int mFrameIndex;

    @Override
    public void setInputFrameBuffer(int texture, int frameIndex) {
        mFilterSourceTexture = texture;
        mFrameIndex = frameIndex;
    }

    @Override
    protected void onPreDraw() {
        // The clip is cropped to its tile's shape, as GLMultiFrame crops each cell of the preview.
        GLES20.glVertexAttribPointer(mTexCoordsAttr, getCoordsPerVertex(), GLES20.GL_FLOAT, false, 0, getTexCoordArray());
        GLES20.glEnableVertexAttribArray(mTexCoordsAttr);

        // bind texture to fbo's color texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture);

        GLES20.glUniform1i(mInputTexture, 0);

        // The identity MVP leaves the tile vertices where they are, so only mSTMatrix transforms
        // the texture coordinates.
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, mSTMatrix, 0);
    }

    @Override
    public void draw() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getOutputFrameBuffer());

        drawSelf();
    }

    @Override
    public void drawSelf() {
        if (!isInitialized()) {
            onInit();
            checkGlError("onInit - " + getClass().getSimpleName());
        }

        GLES20.glUseProgram(getProgram());
        checkGlError("glUseProgram");

        onPreDraw();

        // The index from setInputFrameBuffer must fall within mMultiFrame's range, or this lookup
        // fails.
        FloatBuffer vertices = mMultiFrame.get(mFrameIndex);

        GLES20.glVertexAttribPointer(mVerticesAttr, getCoordsPerVertex(), GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(mVerticesAttr);

        GLES20.glEnable(GLES20.GL_BLEND);
        // With premultiplied alpha, where the tile is transparent the existing pixels stay, so
        // earlier tiles are kept.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertexCount());
        }
        GLES20.glDisable(GLES20.GL_BLEND);

    }
}
