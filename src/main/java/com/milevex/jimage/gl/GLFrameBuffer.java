/*
 * Wraps a GL frame buffer and its RGBA texture of a given size. prepareFrameBuffer creates both on
 * demand and reuses them while the size is unchanged. destroy deletes them, while init only clears
 * the ids. The getters expose the ids and the size for drawing into the buffer and sampling its
 * texture.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES20;

/**
 * A frame buffer with an RGBA texture as its colour attachment. The GL objects are made by
 * prepareFrameBuffer on the GL thread; the constructor does no GL work.
 */
public class GLFrameBuffer {
    private int mFrameBuffer;
    private int mTexture;
    private int mWidth;
    private int mHeight;

    /**
     * Forgets the GL objects without deleting them, as after the GL context was lost; the next
     * prepareFrameBuffer makes new ones.
     */
    public void init() {
        mFrameBuffer = 0;
        mTexture = 0;
        mWidth = 0;
        mHeight = 0;
    }

    public void destroy() {
        if (mFrameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
        }
        GlUtil.deleteTexture(mTexture);
        init();
    }

    /**
     * Makes the buffer at the given size; one already valid at that size is kept.
     */
    public void prepareFrameBuffer(int width, int height) {
        // Calling with a new size deletes the old pair first, so a texture id taken earlier from
        // getTexture no longer refers to this buffer.
        if (isValid() && width == mWidth && height == mHeight) {
            return;
        }
        destroy();

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // A null pixel pointer allocates storage without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlUtil.setTextureParameters(GLES20.GL_TEXTURE_2D);

        GLES20.glGenFramebuffers(1, ids, 0);
        mFrameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTexture, 0);
        GlUtil.checkGlError("prepareFrameBuffer");

        // Unbinds both so that later GL calls don't draw into or modify this buffer by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mWidth = width;
        mHeight = height;
    }

    public int getFrameBuffer() {
        return mFrameBuffer;
    }

    public int getTexture() {
        return mTexture;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isValid() {
        // Both ids are 0 after construction, init and destroy, so a fresh object always reports
        // invalid.
        return mFrameBuffer != 0 && mTexture != 0;
    }
}
