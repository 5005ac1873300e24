/*
 * Draws an input texture with a shader pair that transforms positions by uMVPMatrix and texture
 * coordinates by uTexMatrix, then samples the texture. onInit looks up the two uniform locations,
 * and onPreDraw uploads mMVPMatrix and mSTMatrix each time it runs.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES20;

/**
 * 画面显示处理类
 */
public class GLSingleFrame extends GLFilterBase {
    private static final String TAG = "GLFrameSingle";

    protected static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = uMVPMatrix * position;\n" +
            "    textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;\n" +
            "}";

    protected static final String FRAGMENT_SHADER =
            "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"+
            "}\n";

    protected int muMVPMatrixLoc;
    protected int muTexMatrixLoc;

    /**
     * Both start as IDENTITY_MATRIX. The setters store the caller's array itself, so later writes
     * to that array show up at the next upload.
     */
    protected float[] mMVPMatrix = IDENTITY_MATRIX;
    protected float[] mSTMatrix = IDENTITY_MATRIX;

    public GLSingleFrame(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public GLSingleFrame() {
        this(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * The matrix is stored before the texture is set. GLPreviewRenderer passes the SurfaceTexture
     * transform through this call.
     */
    public void setInputFrameBuffer(int textureId, float[] textureMatrix) {
        mSTMatrix = textureMatrix;
        setInputFrameBuffer(textureId);
    }

    public void setTextureMatrix(float[] textureMatrix) {
        mSTMatrix = textureMatrix;
    }

    public void setTransformMatrix(float[] matrix) {
        mMVPMatrix = matrix;
    }

    @Override
    protected void onInit() {
        super.onInit();

        muMVPMatrixLoc = GLES20.glGetUniformLocation(getProgram(), "uMVPMatrix");
        GlUtil.checkLocation(muMVPMatrixLoc, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(getProgram(), "uTexMatrix");
        GlUtil.checkLocation(muTexMatrixLoc, "uTexMatrix");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();

        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, mSTMatrix, 0);
    }

}
