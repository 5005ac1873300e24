/*
 * Reuses the two-input filter with three slots, so slot 2's texture is bound to inputImageTexture3
 * as well.
 */
package com.milevex.jimage.gl;

/**
 * Three inputs: slots 0, 1 and 2 to inputImageTexture, inputImageTexture2, inputImageTexture3.
 */
public class GLFilterThreeInput extends GLFilterTwoInput {
    public GLFilterThreeInput(String fragmentShader) {
        super(fragmentShader, 3);
    }
}
