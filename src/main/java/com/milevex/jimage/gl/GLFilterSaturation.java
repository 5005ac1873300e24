/*
 * Builds a colour shader that mixes each pixel's W-weighted gray with its own colour by the
 * saturation uniform, keeping alpha.
 */
package com.milevex.jimage.gl;

/**
 * Saturation: 0 gives gray, 1 keeps the image, above 1 strengthens the colours.
 */
public class GLFilterSaturation extends GLFilterFloatParam {
    public GLFilterSaturation(float saturation) {
        super(colorShader("saturation",
                "    gl_FragColor = vec4(mix(vec3(dot(c.rgb, W)), c.rgb, saturation), c.a);\n"),
                "saturation", saturation);
    }
}
