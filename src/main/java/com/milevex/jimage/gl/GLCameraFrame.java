/*
 * Adapts the single-frame filter to external OES textures by supplying its own fragment shader
 * with a samplerExternalOES uniform. It also switches the inherited texture target, so that the
 * base draw binds slot 0 to the external target.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES11Ext;

/**
 * Draws an external (OES) texture, such as the camera's SurfaceTexture or a decoder's output,
 * into a 2D frame buffer, through the SurfaceTexture's transform matrix given with
 * setInputFrameBuffer(int, float[]).
 */
public class GLCameraFrame extends GLSingleFrame {
    /**
     * The extension directive has to stay the first line of the shader. Sampling a
     * samplerExternalOES through texture2D is valid only under that extension.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    public GLCameraFrame() {
        super(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        // Without this, onPreDraw would bind the input to GL_TEXTURE_2D, which does not match the
        // samplerExternalOES uniform.
        mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }
}
