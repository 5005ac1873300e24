/*
 * Runs the two-pass blur with a fragment shader that weighs each neighbour by its colour distance,
 * and starts at a blur size of 4. Dividing by the sum of the weights used keeps the brightness
 * even when neighbours drop out.
 */
package com.milevex.jimage.gl;

/**
 * Edge-keeping blur (skin smoothing): as the Gaussian blur, but a neighbour weighs less the more
 * its colour differs from the centre's, so edges stay sharp.
 */
public class GLFilterBilateralBlur extends GLFilterGaussianBlur {
    /**
     * distance() takes all four channels. A neighbour at distance 0.1 keeps 1 − 0.4 = 0.6 of its
     * weight, and from 0.25 on it drops out. If every neighbour drops out, the result is the
     * centre alone (0.16 / 0.16).
     */
    private static final String BILATERAL_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 blurStep;\n"
            + "const float distanceNormalizationFactor = 4.0;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 sum = centre * 0.16;\n"
            + "    float total = 0.16;\n"
            + "    for (int i = 1; i <= 4; i++) {\n"
            + "        vec2 offset = blurStep * float(i);\n"
            + "        float weight = 0.18 - 0.03 * float(i);\n"
            + "        vec4 a = texture2D(inputImageTexture, textureCoordinate + offset);\n"
            + "        vec4 b = texture2D(inputImageTexture, textureCoordinate - offset);\n"
            + "        float wa = weight * (1.0 - min(distance(centre, a) * distanceNormalizationFactor, 1.0));\n"
            + "        float wb = weight * (1.0 - min(distance(centre, b) * distanceNormalizationFactor, 1.0));\n"
            + "        sum += a * wa + b * wb;\n"
            + "        total += wa + wb;\n"
            + "    }\n"
            + "    gl_FragColor = sum / total;\n"
            + "}";

    public GLFilterBilateralBlur() {
        // Only the starting step; the renderer's setSkinSmoothingAmount replaces it through
        // setBlurSize.
        super(BILATERAL_FRAGMENT_SHADER, 4.0f);
    }
}
