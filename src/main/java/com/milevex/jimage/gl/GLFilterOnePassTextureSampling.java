/*
 * Adds two texel-offset uniforms to a base shader filter: onInit looks up texelWidthOffset and
 * texelHeightOffset in the linked program, and each onPreDraw uploads the stored ratios divided by
 * 720.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES20;

class GLFilterOnePassTextureSampling extends GLFilterBase {
    private int mTexelWidthOffsetLocation;
    private int mTexelHeightOffsetLocation;
    private float mRatioWidth;
    private float mRatioHeight;
    public GLFilterOnePassTextureSampling(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }               
    
    /**
     * Both ratios default to 0, giving zero offsets until this is called; a ratio of 1 yields
     * 1/720 ≈ 0.00139 for its uniform.
     */
    protected void setRatio(float ratioWidth,float ratioHeight)
    {
    	this.mRatioWidth = ratioWidth;
    	this.mRatioHeight = ratioHeight;
    }

    @Override
    protected void onInit() {
        super.onInit();
        mTexelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        checkGlError("texelWidthOffset");
        mTexelHeightOffsetLocation  = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        checkGlError("texelHeightOffset");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        setFloat(mTexelWidthOffsetLocation, mRatioWidth/720);
        checkGlError("mTexelWidthOffsetLocation");
        setFloat(mTexelHeightOffsetLocation, mRatioHeight/720);
        checkGlError("mTexelHeightOffsetLocation");
    }
}
