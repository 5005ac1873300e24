/*
 * Both passes share a vertex shader that hands the two texel offsets on as the step. setBlurSize
 * gives the first pass a step along x only and the second along y only, so the group's output is
 * blurred both ways.
 */
package com.milevex.jimage.gl;

/**
 * Separable blur: a horizontal pass, then a vertical one, each over nine taps. The blur size is
 * the step between taps (1 = 1/720 of the texture, see GLFilterOnePassTextureSampling).
 */
public class GLFilterGaussianBlur extends GLFilterGroup {
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform float texelWidthOffset;\n"
            + "uniform float texelHeightOffset;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 blurStep;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    blurStep = vec2(texelWidthOffset, texelHeightOffset);\n"
            + "}";

    /**
     * The centre weighs 0.16 and each side tap i weighs 0.18 − 0.03i (0.15, 0.12, 0.09, 0.06). The
     * total is 0.16 + 2 × 0.42 = 1, so flat areas keep their brightness, and a step of 0 returns
     * the input.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 blurStep;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.16;\n"
            + "    for (int i = 1; i <= 4; i++) {\n"
            + "        vec2 offset = blurStep * float(i);\n"
            + "        sum += (texture2D(inputImageTexture, textureCoordinate + offset)\n"
            + "                + texture2D(inputImageTexture, textureCoordinate - offset))\n"
            + "                * (0.18 - 0.03 * float(i));\n"
            + "    }\n"
            + "    gl_FragColor = sum;\n"
            + "}";

    private final GLFilterOnePassTextureSampling mHorizontalPass;
    private final GLFilterOnePassTextureSampling mVerticalPass;

    public GLFilterGaussianBlur() {
        this(1.0f);
    }

    public GLFilterGaussianBlur(float blurSize) {
        this(FRAGMENT_SHADER, blurSize);
    }

    /**
     * Package-private so that the bilateral blur can bring its own fragment shader; it keeps the
     * same varyings.
     */
    GLFilterGaussianBlur(String fragmentShader, float blurSize) {
        mHorizontalPass = new GLFilterOnePassTextureSampling(VERTEX_SHADER, fragmentShader);
        mVerticalPass = new GLFilterOnePassTextureSampling(VERTEX_SHADER, fragmentShader);
        // Added in this order, so the horizontal pass runs first and the vertical one reads its
        // output.
        addFilter(mHorizontalPass);
        addFilter(mVerticalPass);
        // Both passes have to exist before this is called.
        setBlurSize(blurSize);
    }

    public void setBlurSize(float blurSize) {
        // Each pass gets offsets along one axis only; sharing one step across both axes would
        // sample along a diagonal.
        mHorizontalPass.setRatio(blurSize, 0f);
        mVerticalPass.setRatio(0f, blurSize);
    }
}
