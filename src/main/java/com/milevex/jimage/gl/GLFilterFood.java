/*
 * Applies an optional tone curve and a saturation boost to the source, blends that result back
 * into the untouched source under a grayscale copy of the source, and dehazes the blend. The
 * overridden draw runs the stages in its own order, not the order of addFilter. The addFilter
 * order only affects which children init, destroy, setOutputSize and the value setters reach. Each
 * stage hands on its result through getOutputTexture, and the compose filter collects all three
 * inputs before it draws.
 */
package com.milevex.jimage.gl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

@SuppressWarnings("unused")
public class GLFilterFood extends GLFilterGroup {

    private GLFilterDehaze mDehazeFilter;
    private GLFilterToneCurve mToneCurveFilter;
    private GLFilterSaturation mSaturationFilter;
    private GLFilterCompose mComposeFilter;
    private GLFilterGrayscale mGrayscaleFilter = new GLFilterGrayscale();

    /**
     * Defaults are a saturation rate of 1.3, the tone curve on and a dehaze intensity of 1.0.
     */
    public GLFilterFood(Context context) {
        this(context, 1.3f, true, 1.0f);
    }

    /**
     * rate goes to the saturation stage and intensity to the dehaze stage; with useTone false the
     * tone curve is neither created nor drawn, so saturation reads the raw source.
     */
    public GLFilterFood(Context context, float rate, boolean useTone, float intensity) {
        super(null);

        // Grayscale output serves as the blend mask for the compose step
        addFilter(mGrayscaleFilter);

        if (useTone) {
            mToneCurveFilter = new GLFilterToneCurve();
            addFilter(mToneCurveFilter);
        }

        mSaturationFilter = new GLFilterSaturation(rate);
        addFilter(mSaturationFilter);

        mComposeFilter = new GLFilterCompose();
        addFilter(mComposeFilter);

        mDehazeFilter = new GLFilterDehaze(context, intensity);
        addFilter(mDehazeFilter);

        // The curve raises the low end: input 0.0 comes out at 0.07 and 0.2 at 0.4, while 1.0
        // stays 1.0.
        if (mToneCurveFilter != null) {
            PointF[] centerPoints = new PointF[3];
            centerPoints[0] = new PointF(0.0f, 0.07f);
            centerPoints[1] = new PointF(0.2f, 0.4f);
            centerPoints[2] = new PointF(1.0f, 1.0f);
            mToneCurveFilter.setRgbCompositeControlPoints(centerPoints);
        }

        // Dehaze is the last stage drawn, so making it the output filter lets getOutputFrame
        // return the final image.
        if (mDehazeFilter != null) {
            setOutputFilter(mDehazeFilter);
        }
        else {
            setOutputFilter(mComposeFilter);
        }

    }

    @Override
    public void draw() {
        // Children with a nonzero nextAvailableTextureIndex get the source in slot 0; if the
        // compose filter is among them, this is where its base image comes from, since draw itself
        // sets only its slots 1 and 2.
        for (GLFilterBase filter : mInitialFilters) {
            filter.setInputFrameBuffer(mFilterSourceTexture, 0);
        }

        int inputTexture = mFilterSourceTexture;

        if (mToneCurveFilter != null) {
            mToneCurveFilter.setInputFrameBuffer(inputTexture);
            mToneCurveFilter.draw();
            inputTexture = mToneCurveFilter.getOutputTexture();
        }

        if (mSaturationFilter != null) {
            mSaturationFilter.setInputFrameBuffer(inputTexture);
            mSaturationFilter.draw();
            inputTexture = mSaturationFilter.getOutputTexture();
        }
        mComposeFilter.setInputFrameBuffer(inputTexture, 1);

        // The mask is built from the original source, not from the tone-curved result, so the
        // blend weight follows the grayscale of the input.
        inputTexture = mFilterSourceTexture;
        mGrayscaleFilter.setInputFrameBuffer(inputTexture);
        mGrayscaleFilter.draw();
        inputTexture = mGrayscaleFilter.getOutputTexture();

        mComposeFilter.setInputFrameBuffer(inputTexture, 2);
        mComposeFilter.draw();
        inputTexture = mComposeFilter.getOutputTexture();

        if (mDehazeFilter != null) {
            mDehazeFilter.setInputFrameBuffer(inputTexture);
            mDehazeFilter.draw();
        }
    }

    /**
     * Mixes slot 1 (base) toward slot 2 (processed) by 1 - mask.b from slot 3, forces alpha to
     * 1.0, then mixes with the base again by intensity; for example, mask.b 0.8 keeps 80% of the
     * base, while mask.b 0.1 takes 90% of the processed color.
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
         * intensity stays at 1.0 (full blend) unless a value range is enabled, in which case
         * getValue() drives it on each draw; a value of 0 returns the slot 1 image unchanged.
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
