/*
 * For amount 1 and a darkest channel of 0.5, t is 0.7. A channel of 0.8 then becomes 0.5 / 0.7 ≈
 * 0.71 and the dark one 0.2 / 0.7 ≈ 0.29. With amount in 0..1, t stays at least 0.4.
 */
package com.milevex.jimage.gl;

import android.content.Context;

/**
 * Removes haze by the dark-channel model with white air light: the haze in a pixel is taken from
 * its darkest channel (t = 1 - 0.6 * amount * dark) and the scene is recovered as
 * (I - (1 - t)) / t. Amount 0 keeps the image.
 */
public class GLFilterDehaze extends GLFilterFloatParam {
    public GLFilterDehaze(Context context, float amount) {
        super(colorShader("amount", ""
                + "    float dark = min(min(c.r, c.g), c.b);\n"
                + "    float t = 1.0 - 0.6 * amount * dark;\n"
                + "    gl_FragColor = vec4(clamp((c.rgb - (1.0 - t)) / t, 0.0, 1.0), c.a);\n"),
                "amount", amount);
    }

    public void setAmount(float amount) {
        mParam = amount;
    }
}
