/*
 * Uses the shared colour head with no uniform and writes the dot product with W to all three
 * channels, keeping alpha.
 */
package com.milevex.jimage.gl;

/**
 * Luminance in r, g and b (the compose shaders read it from b as their mask).
 */
public class GLFilterGrayscale extends GLFilterBase {
    public GLFilterGrayscale() {
        super(GLFilterFloatParam.colorShader(null,
                "    gl_FragColor = vec4(vec3(dot(c.rgb, W)), c.a);\n"));
    }
}
