/*
 * The scale is fixed at construction, with no setter. Level 0 gives 259 × 255 / (255 × 259) = 1,
 * and −255 gives 0, which turns every pixel mid gray.
 */
package com.milevex.jimage.gl;

/**
 * Contrast as image editors give it: 0 keeps the image, a level c scales the distance from middle
 * gray by 259(c + 255) / (255(259 - c)), e.g. 40 gives about 1.37, negative levels flatten.
 */
public class GLFilterContrast extends GLFilterFloatParam {
    public GLFilterContrast(float level) {
        super(colorShader("contrast",
                "    gl_FragColor = vec4(clamp((c.rgb - 0.5) * contrast + 0.5, 0.0, 1.0), c.a);\n"),
                "contrast", 259f * (level + 255f) / (255f * (259f - level)));
    }
}
