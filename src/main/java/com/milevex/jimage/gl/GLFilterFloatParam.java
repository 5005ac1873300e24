/*
 * Subclasses pass a shader built by colorShader, the name of its uniform and a starting value.
 * onInit finds the location and onPreDraw sends mParam, so a subclass setter that writes mParam
 * shows at the next draw.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES20;

/**
 * A one-input filter whose shader takes one float uniform, handed on at every draw.
 */
class GLFilterFloatParam extends GLFilterBase {
    private final String mUniformName;
    /**
     * Package-private so that subclass setters can write it directly; it is already scaled to what
     * the shader expects.
     */
    float mParam;
    private int mParamLocation;

    GLFilterFloatParam(String fragmentShader, String uniformName, float param) {
        super(fragmentShader);
        mUniformName = uniformName;
        mParam = param;
    }

    @Override
    protected void onInit() {
        super.onInit();
        mParamLocation = GLES20.glGetUniformLocation(getProgram(), mUniformName);
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        setFloat(mParamLocation, mParam);
    }

    /** Head of the one-input colour shaders: the input pixel as c. */
    static String colorShader(String uniform, String body) {
        return "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + (uniform == null ? "" : "uniform float " + uniform + ";\n")
                + "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n"
                + "void main()\n"
                + "{\n"
                + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + body
                + "}";
    }
}
