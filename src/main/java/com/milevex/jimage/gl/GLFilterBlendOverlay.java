/*
 * Takes a fixed fragment shader with no uniforms of its own. step(0.5, base) picks the branch per
 * channel, and the base's alpha is kept.
 */
package com.milevex.jimage.gl;

/**
 * Overlay blend: slot 1 laid over the base on slot 0 (darks multiply, lights screen).
 */
public class GLFilterBlendOverlay extends GLFilterTwoInput {
    /**
     * A mid-gray overlay keeps the base: a base of 0.25 gives 2 × 0.25 × 0.5 = 0.25, and 0.75
     * gives 1 − 2 × 0.25 × 0.5 = 0.75.
     */
    private static final String OVERLAY_BLEND_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    vec3 result = mix(2.0 * base.rgb * overlay.rgb,\n"
            + "            1.0 - 2.0 * (1.0 - base.rgb) * (1.0 - overlay.rgb), step(0.5, base.rgb));\n"
            + "    gl_FragColor = vec4(result, base.a);\n"
            + "}";

    public GLFilterBlendOverlay() {
        super(OVERLAY_BLEND_FRAGMENT_SHADER);
    }
}
