/*
 * Runs the innerglow shader, read from a raw resource, as a single-pass filter and feeds it a glow
 * radius, an opaque black glow color and the output size on every draw.
 */
package com.milevex.jimage.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.milevex.jimage.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public class GLFilterGlow extends GLFilterBase {


    private float mRadius = 0.1F;

    public GLFilterGlow(Context context) {
        super(GlUtil.readTextFileFromRawResource(
                context, R.raw.innerglow
        ));
    }

    // Takes effect on the next draw, when onPreDraw uploads it.
    public void setRadius(float radius) {
        this.mRadius = radius;
    }

    @Override
    public void setOutputSize(int width, int height) {
        super.setOutputSize(width, height);
    }

    @Override
    protected void onInit() {
        super.onInit();
    }
    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // Uniform locations are looked up on every draw instead of being cached in onInit;
        // pixelWidth and pixelHeight receive mWidth and mHeight as floats.
        GLES20.glUniform4f(GLES20.glGetUniformLocation(getProgram(), "glowColor"),0.0f, 0.0f, 0.0f, 1.0f);
        int location = GLES20.glGetUniformLocation(getProgram(), "glow");
        setFloat(location, mRadius);
        location = GLES20.glGetUniformLocation(getProgram(), "pixelWidth");
        setFloat(location, this.mWidth);
        location = GLES20.glGetUniformLocation(getProgram(), "pixelHeight");
        setFloat(location, this.mHeight);
    }
}
