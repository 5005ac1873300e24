/*
 * Blends two processed versions of the source under a grayscale mask of the source. One branch
 * runs an overall tone curve, then a per-channel curve, then a color overlay. The other branch
 * runs a shadow-lifting tone curve and a saturation of 1.2. The overridden draw feeds the two
 * branches into slots 0 and 1 of the compose filter, with the grayscale in slot 2. The compose
 * filter is set as output after all stages are added, because the color overlay, added last, would
 * otherwise be the output.
 */
package com.milevex.jimage.gl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

@SuppressWarnings("unused")
public class GLFilterLove extends GLFilterGroup {
    private GLFilterToneCurve mToneCurveFilter;
    private GLFilterSaturation mSaturationFilter;
    private GLFilterCompose mComposeFilter;
    private GLFilterToneCurve mPostToneCurveFilter;
    private GLFilterToneCurve mPreToneCurveFilter;
    private GLFilterGrayscale mGrayscaleFilter = new GLFilterGrayscale();
    private GLFilterTwoColor mColorOverlayFilter;

    public GLFilterLove(Context context) {
        // Uses a fixed packed int color for the overlay; the two-argument constructor lets a
        // caller pass another.
        this(context, 0x40ff10be);
    }

    /**
     * Every stage is created unconditionally, so draw uses each field without null checks.
     */
    public GLFilterLove(Context context, int color) {
        super(null);

        addFilter(mGrayscaleFilter);

        mToneCurveFilter = new GLFilterToneCurve();
        addFilter(mToneCurveFilter);

        mSaturationFilter = new GLFilterSaturation(1.2f);
        addFilter(mSaturationFilter);

        mComposeFilter = new GLFilterCompose();
        addFilter(mComposeFilter);

        mPreToneCurveFilter = new GLFilterToneCurve();
        addFilter(mPreToneCurveFilter);

        mPostToneCurveFilter = new GLFilterToneCurve();
        addFilter(mPostToneCurveFilter);

        mColorOverlayFilter = new GLFilterColorOverlay(color);
        addFilter(mColorOverlayFilter);

        {
            // Lifts shadows: 0.0 becomes 0.06 and 0.2 becomes 0.4, with 1.0 unchanged; this curve
            // feeds the saturation branch.
            PointF[] centerPoints = new PointF[3];
            centerPoints[0] = new PointF(0.0f, 0.06f);
            centerPoints[1] = new PointF(0.2f, 0.4f);
            centerPoints[2] = new PointF(1.0f, 1.0f);
            mToneCurveFilter.setRgbCompositeControlPoints(centerPoints);

            // Red and blue share an S-shaped curve that pulls 0.325 down to 0.173 and pushes 0.663
            // up to 0.839, which raises mid-tone contrast; green uses a milder version of the same
            // shape.
            PointF[] redControlPoints = new PointF[4];
            redControlPoints[0] = new PointF(0.0f, 0.0f);
            redControlPoints[1] = new PointF(0.3254902f, 0.17254902f);
            redControlPoints[2] = new PointF(0.6627451f, 0.8392157f);
            redControlPoints[3] = new PointF(1.0f, 1.0f);
            mPostToneCurveFilter.setRedControlPoints(redControlPoints);

            PointF[] greenControlPoints = new PointF[4];
            greenControlPoints[0] = new PointF(0.0f, 0.0f);
            greenControlPoints[1] = new PointF(0.3254902f, 0.25882354f);
            greenControlPoints[2] = new PointF(0.6627451f, 0.78431374f);
            greenControlPoints[3] = new PointF(1.0f, 1.0f);
            mPostToneCurveFilter.setGreenControlPoints(greenControlPoints);

            PointF[] blueControlPoints = new PointF[4];
            blueControlPoints[0] = new PointF(0.0f, 0.0f);
            blueControlPoints[1] = new PointF(0.3254902f, 0.17254902f);
            blueControlPoints[2] = new PointF(0.6627451f, 0.8392157f);
            blueControlPoints[3] = new PointF(1.0f, 1.0f);
            mPostToneCurveFilter.setBlueControlPoints(blueControlPoints);

            // Slightly brightens the colored branch before the per-channel curve: 0.067 maps to
            // 0.118 and 0.753 to 0.804.
            PointF[] preControlPoints = new PointF[4];
            preControlPoints[0] = new PointF(0.0f, 0.0f);
            preControlPoints[1] = new PointF(0.06666667f, 0.11764706f);
            preControlPoints[2] = new PointF(0.7529412f, 0.8039216f);
            preControlPoints[3] = new PointF(1.0f, 1.0f);
            mPreToneCurveFilter.setRgbCompositeControlPoints(preControlPoints);

        }

        // Without this line the color overlay, added last, would stand for the group, and
        // getOutputFrame would miss the blend.
        setOutputFilter(mComposeFilter);
    }

    @Override public void draw() {
        // The colored branch applies the composite curve, then the per-channel curve, then the
        // overlay; its result becomes the compose base in slot 0.
        int inputTexture = mFilterSourceTexture;
        mPreToneCurveFilter.setInputFrameBuffer(inputTexture);
        mPreToneCurveFilter.draw();
        inputTexture = mPreToneCurveFilter.getOutputTexture();

        mPostToneCurveFilter.setInputFrameBuffer(inputTexture);
        mPostToneCurveFilter.draw();
        inputTexture = mPostToneCurveFilter.getOutputTexture();

        mColorOverlayFilter.setInputFrameBuffer(inputTexture);
        mColorOverlayFilter.draw();
        inputTexture = mColorOverlayFilter.getOutputTexture();
        mComposeFilter.setInputFrameBuffer(inputTexture, 0);

        // Each branch restarts from the untouched source, so neither the second branch nor the
        // mask sees the first branch's changes.
        inputTexture = mFilterSourceTexture;
        mToneCurveFilter.setInputFrameBuffer(inputTexture);
        mToneCurveFilter.draw();
        inputTexture = mToneCurveFilter.getOutputTexture();

        mSaturationFilter.setInputFrameBuffer(inputTexture);
        mSaturationFilter.draw();
        inputTexture = mSaturationFilter.getOutputTexture();
        mComposeFilter.setInputFrameBuffer(inputTexture, 1);

        inputTexture = mFilterSourceTexture;
        mGrayscaleFilter.setInputFrameBuffer(inputTexture);
        mGrayscaleFilter.draw();
        inputTexture = mGrayscaleFilter.getOutputTexture();
        mComposeFilter.setInputFrameBuffer(inputTexture, 2);
        // Dark mask pixels take the saturated branch: mask.b 0.25 gives 75% of slot 1 and 25% of
        // slot 0 before intensity is applied.
        mComposeFilter.draw();
        inputTexture = mComposeFilter.getOutputTexture();
    }

    /**
     * Same blend as the compose stage in GLFilterFood, except that slot 0 here holds the colored
     * branch rather than the raw source.
     */
    class GLFilterCompose extends GLFilterThreeInput {
        public static final String COMPOSITING_FRAGMENT_SHADER = ""
            + "precision lowp float;\n"
            + " varying highp vec2 textureCoordinate;\n"
            + "\n"
            + " uniform sampler2D inputImageTexture;\n"
            + " uniform sampler2D inputImageTexture2;\n"
            + " uniform sampler2D inputImageTexture3;\n"
            + " \n"
            + " uniform lowp float intensity;\n"
            + " \n"
            + " void main()\n"
            + " {\n"
            + "    vec4 image = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 toneCurveImage = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    vec4 mask = texture2D(inputImageTexture3, textureCoordinate);\n"
            + "    \n"
            + "    vec4 fragColor = vec4(mix(image.rgb,toneCurveImage.rgb,1.0 - mask.b),1.0);\n"
            + "    gl_FragColor = mix(image, fragColor, intensity);\n"
            + " }";

        private int mIntensityLocation;

        public GLFilterCompose() {
            super(COMPOSITING_FRAGMENT_SHADER);
        }

        @Override public void onInit() {
            super.onInit();
            mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        }

        /**
         * Defaults to full strength 1.0; when a value range is on, getValue() sets it, and 0
         * yields the slot 0 image alone.
         */
        @Override public void onPreDraw() {
            super.onPreDraw();
            float intensityValue = 1.0f;

            if (isSupportValueRange()) {
                intensityValue = getValue();
            }
            setFloat(mIntensityLocation, intensityValue);
        }
    }
}
