/*
 * The level is divided by 255 both here and in setBrightness, so mParam always holds an offset on
 * the 0..1 scale.
 */
package com.milevex.jimage.gl;

/**
 * Adds a brightness in 0..255 steps to each channel (20 lifts by 20/255; negative darkens).
 */
public class GLFilterBrightness extends GLFilterFloatParam {
    public GLFilterBrightness(float brightness) {
        super(colorShader("brightness",
                "    gl_FragColor = vec4(clamp(c.rgb + brightness, 0.0, 1.0), c.a);\n"),
                "brightness", brightness / 255f);
    }

    public void setBrightness(float brightness) {
        mParam = brightness / 255f;
    }
}
