/*
 * Maps each pixel's luminance to a colour between the dark and the light tint and blends that over
 * the pixel by the tint's alpha, keeping the pixel's own alpha. The constructor converts the two
 * ARGB ints once. onInit finds the uniforms, and onPreDraw uploads both colours on every draw.
 */
package com.milevex.jimage.gl;

import android.graphics.Color;
import android.opengl.GLES20;

/**
 * Tints with two ARGB colours: the dark tones towards the first, the light ones towards the
 * second (a duotone), each laid over the image by its alpha.
 */
public class GLFilterTwoColor extends GLFilterBase {
    /**
     * Black (luminance 0) takes darkColor and white (the weights sum to 1) takes lightColor; a
     * tint alpha of 1 replaces the colour and 0 leaves it.
     */
    private static final String TWO_COLOR_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec4 darkColor;\n"
            + "uniform vec4 lightColor;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 tint = mix(darkColor, lightColor, dot(c.rgb, vec3(0.2125, 0.7154, 0.0721)));\n"
            + "    gl_FragColor = vec4(mix(c.rgb, tint.rgb, tint.a), c.a);\n"
            + "}";

    /** r, g, b, a in 0..1. */
    final float[] mDarkColor;
    final float[] mLightColor;
    private int mDarkLocation;
    private int mLightLocation;

    public GLFilterTwoColor(int darkColor, int lightColor) {
        super(TWO_COLOR_FRAGMENT_SHADER);
        mDarkColor = toVec4(darkColor);
        mLightColor = toVec4(lightColor);
    }

    /**
     * Each 0..255 channel is divided by 255; for example alpha 0x80 becomes 0.502, a half-strength
     * tint.
     */
    private static float[] toVec4(int argb) {
        return new float[]{Color.red(argb) / 255f, Color.green(argb) / 255f,
                Color.blue(argb) / 255f, Color.alpha(argb) / 255f};
    }

    @Override
    protected void onInit() {
        super.onInit();
        mDarkLocation = GLES20.glGetUniformLocation(getProgram(), "darkColor");
        mLightLocation = GLES20.glGetUniformLocation(getProgram(), "lightColor");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        GLES20.glUniform4fv(mDarkLocation, 1, mDarkColor, 0);
        GLES20.glUniform4fv(mLightLocation, 1, mLightColor, 0);
    }
}
