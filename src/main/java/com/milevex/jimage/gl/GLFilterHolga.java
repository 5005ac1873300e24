/*
 * Raises the contrast of the input, scales down its blue channel, then overlay-blends that image
 * with a Gaussian-blurred copy of itself. draw wires the stages by hand. The scaled image goes to
 * slot 0 of the overlay and its blur goes to slot 1. The overlay, added last, is the group's
 * output filter, and a GL error check labelled with the stage's name follows each stage.
 */
package com.milevex.jimage.gl;

@SuppressWarnings("unused")
public class GLFilterHolga extends GLFilterGroup {

    private GLFilterContrast    mContrastFilter = new GLFilterContrast(40);
    private GLFilterGaussianBlur mGaussianBlur;
    private GLFilterBlendOverlay mOverlayFilter;
    private GLFilterBase        mBlueDownScalingFilter;

    public GLFilterHolga() {
        addFilter(mContrastFilter);

        mBlueDownScalingFilter = new GLFilterBase(BLUE_DOWN_SCALING_FRAGMENT_SHADER);
        addFilter(mBlueDownScalingFilter);

        mGaussianBlur = new GLFilterGaussianBlur();
        addFilter(mGaussianBlur);

        mOverlayFilter = new GLFilterBlendOverlay();
        addFilter(mOverlayFilter);
    }

    @Override
    public void draw() {
        mContrastFilter.setInputFrameBuffer(mFilterSourceTexture);
        mContrastFilter.draw();
        int flowTexture = mContrastFilter.getOutputTexture();

        GlUtil.checkGlError("contrast");

        mBlueDownScalingFilter.setInputFrameBuffer(flowTexture);
        mBlueDownScalingFilter.draw();

        flowTexture = mBlueDownScalingFilter.getOutputTexture();
        mOverlayFilter.setInputFrameBuffer(flowTexture, 0);

        GlUtil.checkGlError("downscaling");

        // The blur reads the blue-scaled image, not the contrast output, so both overlay inputs
        // carry the same blue change.
        mGaussianBlur.setInputFrameBuffer(flowTexture);
        mGaussianBlur.draw();
        flowTexture = mGaussianBlur.getOutputTexture();
        mOverlayFilter.setInputFrameBuffer(flowTexture, 1);

        GlUtil.checkGlError("gaussian");

        mOverlayFilter.draw();

        GlUtil.checkGlError("overlay");
    }

    /**
     * Multiplies blue by 220/255 and leaves red, green and alpha as read; a blue of 1.0 becomes
     * about 0.863.
     */
    public static final String BLUE_DOWN_SCALING_FRAGMENT_SHADER = ""
        + "precision highp float;\n"
        + "\n"
        + "varying vec2 textureCoordinate;\n"
        + "uniform sampler2D inputImageTexture;\n"
        + "\n"
        + "void main()\n"
        + "{\n"
        + "  lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
        + "  textureColor.b = textureColor.b * 220.0 / 255.0;\n"
        + "\n"
        + "  gl_FragColor = textureColor;\n"
        + "}";
}
