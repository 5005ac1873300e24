/*
 * The two-input base supplies both textures. This class adds one float uniform, found in onInit
 * and set at every draw from getMix, and the output keeps the base's alpha.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES20;

/**
 * Lays slot 1 over slot 0 by its alpha times the mix (0 keeps the base, 1 the full overlay). With
 * a value range supported the filter's value is the mix.
 */
public class GLFilterBlendAlpha extends GLFilterTwoInput {
    private static final String ALPHA_BLEND_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float mixturePercent;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a * mixturePercent), base.a);\n"
            + "}";

    /**
     * The mix used while no value range is set.
     */
    private final float mMix;
    private int mMixLocation;

    public GLFilterBlendAlpha(float mix) {
        super(ALPHA_BLEND_FRAGMENT_SHADER);
        mMix = mix;
    }

    /**
     * With overlay alpha 1 and a mix of 0.3, each channel becomes 0.7 base plus 0.3 overlay; a
     * transparent overlay pixel leaves the base as it is.
     */
    float getMix() {
        return isSupportValueRange() ? getValue() : mMix;
    }

    @Override
    protected void onInit() {
        super.onInit();
        mMixLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // After super.onPreDraw, so the program is in use when the uniform is set.
        setFloat(mMixLocation, getMix());
    }
}
