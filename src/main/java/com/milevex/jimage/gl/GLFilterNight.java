/*
 * Produces a night look through a fixed sequence of GPU passes. The input is lifted by a tone
 * curve and then saturated. A grayscale copy of the input serves as a mask, and a three-input
 * shader blends the boosted image over the original where the mask is dark. A contrast stage then
 * finishes the frame. The constructor creates and configures the stage filters and registers each
 * with the group, while draw wires textures between them by hand, feeding each stage's output
 * texture into the next stage's input.
 */
package com.milevex.jimage.gl;

import android.content.Context;
import android.graphics.PointF;

public class GLFilterNight extends GLFilterGroup {

	private GLFilterGrayscale mGrayscaleFilter;
	private GLFilterGamma mGammaFilter;
	private GLFilterBrightness mBrightnessFilter;
	private GLFilterToneCurve mGrayToneCurveFilter;
	private GLFilterToneCurve mToneCurveFilter;
	private GLFilterSaturation mSaturationFilter;
	private GLFilterContrast mContrastFilter1;
	private GLFilterContrast mContrastFilter2;
	private GLFilterDehaze mDehazeFilter;

	private GLFilterBilateralBlur mBilateralBlurFilter;

    private GLFilterThreeInput mComposeFilter;

    /**
     * Each pixel becomes mix(original, boosted, 1 - mask.b), with alpha forced to 1. A mask blue
     * value of 0.25, a darkish pixel, takes 75% from inputImageTexture2 and 25% from
     * inputImageTexture, while a mask value of 1.0 keeps the original pixel unchanged.
     */
    public static final String    COMPOSITING_FRAGMENT_SHADER = "precision lowp float;\n"+
            " varying highp vec2 textureCoordinate;\n"+
            "\n"+
            " uniform sampler2D inputImageTexture;\n"+
            " uniform sampler2D inputImageTexture2;\n"+
            " uniform sampler2D inputImageTexture3;\n"+
            " \n"+
            " void main()\n"+
            " {\n"+
            "    vec4 image = texture2D(inputImageTexture, textureCoordinate);\n"+
            "    vec4 toneCurveImage = texture2D(inputImageTexture2, textureCoordinate);\n"+
            "    vec4 mask = texture2D(inputImageTexture3, textureCoordinate);\n"+
            "    \n"+
            "    gl_FragColor = vec4(mix(image.rgb,toneCurveImage.rgb,1.0 - mask.b),1.0);\n"+
            " }";

    public GLFilterNight(Context context) {
        super(null);
		mGrayscaleFilter = new GLFilterGrayscale();
		addFilter(mGrayscaleFilter);


		mGammaFilter = new GLFilterGamma(1.7f);
		addFilter(mGammaFilter);

		mBrightnessFilter = new GLFilterBrightness(0.f);
		addFilter(mBrightnessFilter);

		mGrayToneCurveFilter = new GLFilterToneCurve();
		addFilter(mGrayToneCurveFilter);

		mToneCurveFilter = new GLFilterToneCurve();
		addFilter(mToneCurveFilter);

		mDehazeFilter = new GLFilterDehaze(context, 1.0f);
		addFilter(mDehazeFilter);

		mSaturationFilter = new GLFilterSaturation(1.3f);
		addFilter(mSaturationFilter);

		mContrastFilter1 = new GLFilterContrast(1.3f);
		addFilter(mContrastFilter1);

        mContrastFilter2 = new GLFilterContrast(2.f);
        addFilter(mContrastFilter2);


        mComposeFilter = new GLFilterThreeInput(COMPOSITING_FRAGMENT_SHADER);
        addFilter(mComposeFilter);


        // Control points are in 0..1 units, written as 0..255 values over 255. So 33/255 ≈ 0.129
        // maps to 26/255 ≈ 0.102, and 68/255 ≈ 0.267 maps to 128/255 ≈ 0.502.
        PointF points[] =  {
            new PointF(0.0f, 0.0f),
            new PointF(33.f/255f,26.f/255f),
            new PointF(68.f/255f,128.f/255f),
            new PointF(1.0f, 1.0f),
        };

        mGrayToneCurveFilter.setRgbCompositeControlPoints(points);

        // This curve starts at 0.07, so pure black comes out slightly raised, and 51/255 = 0.2
        // maps to 0.4, doubling dark values; in draw this filter is the first step of the boosted
        // branch.
        points =  new PointF[] {
                new PointF(0.0f, 0.07f),
                new PointF(51/255f,102.f/255f),
                new PointF(1.0f, 1.0f),
        };
		mToneCurveFilter.setRgbCompositeControlPoints(points);
		
		mDehazeFilter.setAmount(1.f);
		
        mBrightnessFilter.setBrightness(20);

        // Naming mContrastFilter1 as the output filter matches the last stage that draw runs.
        setOutputFilter(mContrastFilter1);
	}  

    @Override
    public void draw() {

        // Every filter in the group's initial list gets the source texture at input 0 before any
        // stage draws.
        for (GLFilterBase filter : mInitialFilters) {
            filter.setInputFrameBuffer(mFilterSourceTexture, 0);
        }

        int prevTexture = mFilterSourceTexture;
        {
            // Tone curve and saturation run back to back, each reading the previous output
            // texture, to build the boosted image.
            mToneCurveFilter.setInputFrameBuffer(prevTexture);
            mToneCurveFilter.draw();
            prevTexture = mToneCurveFilter.getOutputTexture();
        }
        {
			mSaturationFilter.setInputFrameBuffer(prevTexture);
			mSaturationFilter.draw();
			prevTexture = mSaturationFilter.getOutputTexture();
        }

        {
        	// Input 1 of the compose shader receives the tone-curve-then-saturation result, the
        	// image it blends toward.
        	mComposeFilter.setInputFrameBuffer(prevTexture,1);
        }
       
        // Grayscale of the source texture is used as the compose mask
        {
			prevTexture = mFilterSourceTexture;
			
			mGrayscaleFilter.setInputFrameBuffer(prevTexture);
			mGrayscaleFilter.draw();
			prevTexture =  mGrayscaleFilter.getOutputTexture();
			
			// Input 2 is the grayscale of the unfiltered source, and the shader reads its blue
			// channel as the blend weight; inputs 1 and 2 must both be bound before mComposeFilter
			// draws.
			mComposeFilter.setInputFrameBuffer(prevTexture,2);
        }
        
        // Compose with the alpha mask
        {
            prevTexture = mFilterSourceTexture;

            mComposeFilter.draw();

            prevTexture = mComposeFilter.getOutputTexture();
        }
       
        {
    	// Contrast runs after compositing, so it acts on the blended frame as a whole rather than
    	// on either branch alone.
    	mContrastFilter1.setInputFrameBuffer(prevTexture);
    	mContrastFilter1.draw();
    	prevTexture = mContrastFilter1.getOutputTexture();
        }
    }

  
}
