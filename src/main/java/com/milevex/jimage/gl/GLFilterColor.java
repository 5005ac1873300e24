/*
 * The uniform location is found once in onInit and the value is set at every draw. A shader
 * without "intensity" gets -1, which GL ignores.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES20;

/**
 * A one-input colour filter from a fragment shader. A shader with a float uniform "intensity"
 * gets 1.0, or the filter's value when a value range is supported.
 */
public class GLFilterColor extends GLFilterBase {
    private int mIntensityLocation;

    public GLFilterColor(String fragmentShader) {
        super(fragmentShader);
    }

    @Override
    protected void onInit() {
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        setFloat(mIntensityLocation, isSupportValueRange() ? getValue() : 1.0f);
    }
}
