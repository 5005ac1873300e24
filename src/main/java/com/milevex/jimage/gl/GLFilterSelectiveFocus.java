/*
 * Blends a sharp and a blurred input by each pixel's distance from a circle: fully sharp inside
 * the radius minus 0.09, fully blurred beyond the radius. The setters only store values. onInit
 * looks up the uniform locations once the program exists, and onPreDraw uploads radius, point and
 * aspect ratio before every draw, so a change shows on the next frame.
 */
package com.milevex.jimage.gl;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * Keeps a circle sharp and blurs the rest: the sharp image on slot 0, the blurred one on slot 1.
 * The circle's point is in texture coordinates and its radius a fraction of the width; the edge
 * fades over 0.09.
 */
public class GLFilterSelectiveFocus extends GLFilterTwoInput {
    private static final String SELECTIVE_FOCUS_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float excludeCircleRadius;\n"
            + "uniform vec2 excludeCirclePoint;\n"
            + "uniform float aspectRatio;\n"
            + "const float excludeBlurSize = 0.09;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 sharp = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 blurred = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    vec2 delta = textureCoordinate2 - excludeCirclePoint;\n"
            + "    float d = length(vec2(delta.x, delta.y * aspectRatio));\n"
            + "    gl_FragColor = mix(sharp, blurred,\n"
            + "            smoothstep(excludeCircleRadius - excludeBlurSize, excludeCircleRadius, d));\n"
            + "}";

    /**
     * Zero until set, which makes smoothstep(-0.09, 0, d) reach 1 for every d of 0 and above, so
     * the whole image then comes from the blurred input.
     */
    float mCircleRadius;
    final PointF mCirclePoint = new PointF(0.5f, 0.5f);
    private int mRadiusLocation;
    private int mPointLocation;
    private int mAspectRatioLocation;

    public GLFilterSelectiveFocus() {
        super(SELECTIVE_FOCUS_FRAGMENT_SHADER);
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public void setCirclePoint(PointF point) {
        // Copies the coordinates, so later changes to the caller's PointF don't move the circle.
        mCirclePoint.set(point.x, point.y);
    }

    @Override
    protected void onInit() {
        super.onInit();
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCircleRadius");
        mPointLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCirclePoint");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        setFloat(mRadiusLocation, mCircleRadius);
        GLES20.glUniform2f(mPointLocation, mCirclePoint.x, mCirclePoint.y);
        // Heights are measured in widths so that the circle stays round.
        setFloat(mAspectRatioLocation, mWidth > 0 ? (float) mHeight / mWidth : 1f);
    }
}
