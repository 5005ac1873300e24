/*
 * Draws with two texture-coordinate attributes and binds extra input textures on units 1 and up.
 * Inputs arrive through setInputFrameBuffer: slot 0 goes to the base filter and higher slots are
 * stored here. onInit finds the second coordinate attribute and the sampler uniforms, onPreDraw
 * feeds the second attribute, and onDrawArraysPre binds each stored texture right before drawing.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES20;

/**
 * A filter with more inputs than the source: slot 0 is inputImageTexture, slot 1
 * inputImageTexture2 (and slot 2 inputImageTexture3 for three inputs). Inputs chained in without
 * a slot go to slot 1; a group hands its source to slot 0.
 */
public class GLFilterTwoInput extends GLFilterBase {
    /**
     * Both coordinate sets come from the same array (see onPreDraw), so every input is sampled at
     * the same place.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "}";

    /** Textures of slots 1 and up (index 0 unused: slot 0 is mFilterSourceTexture). */
    final int[] mInputTextures;
    private final int[] mInputLocations;
    private int mTexCoords2Attr;

    public GLFilterTwoInput(String fragmentShader) {
        this(fragmentShader, 2);
    }

    GLFilterTwoInput(String fragmentShader, int inputs) {
        super(VERTEX_SHADER, fragmentShader);
        // Sized by the input count, so array indexes equal slot numbers.
        mInputTextures = new int[inputs];
        mInputLocations = new int[inputs];
    }

    @Override
    public void setInputFrameBuffer(int texture, int slot) {
        if (slot == 0) {
            super.setInputFrameBuffer(texture, slot);
        } else if (slot < mInputTextures.length) {
            mInputTextures[slot] = texture;
        }
    }

    @Override
    public int nextAvailableTextureIndex() {
        return 1;
    }

    @Override
    protected void onInit() {
        super.onInit();
        mTexCoords2Attr = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        for (int i = 1; i < mInputLocations.length; i++) {
            // Slot i uses the sampler inputImageTexture(i+1): slot 1 is inputImageTexture2 and
            // slot 2 is inputImageTexture3.
            mInputLocations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 1));
        }
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        GLES20.glVertexAttribPointer(mTexCoords2Attr, getCoordsPerVertex(),
                GLES20.GL_FLOAT, false, 0, getTexCoordArray());
        GLES20.glEnableVertexAttribArray(mTexCoords2Attr);
    }

    @Override
    protected void onDrawArraysPre() {
        for (int i = 1; i < mInputTextures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            // Slot i sits on texture unit i; a slot that was never set binds texture 0.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mInputTextures[i]);
            GLES20.glUniform1i(mInputLocations[i], i);
        }
    }
}
