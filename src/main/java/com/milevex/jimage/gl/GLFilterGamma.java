/*
 * Gamma 2 maps 0.5 to 0.25, and gamma 1 keeps the image.
 */
package com.milevex.jimage.gl;

/**
 * Raises each channel to the power gamma: above 1 darkens the mid tones, below 1 lifts them.
 */
public class GLFilterGamma extends GLFilterFloatParam {
    public GLFilterGamma(float gamma) {
        super(colorShader("gamma", "    gl_FragColor = vec4(pow(c.rgb, vec3(gamma)), c.a);\n"),
                "gamma", gamma);
    }
}
