/*
 * Maps a filter id to a newly built filter or group of filters, so every call returns fresh
 * instances. Ids 351 to 366 share one recipe: a black lift followed by a colour overlay picked
 * from a table. The other ids are listed in a switch. Helper methods assemble groups, black lifts,
 * single-colour blend shaders and image overlays.
 */
package com.milevex.jimage.gl;

import android.content.Context;
import android.graphics.PointF;

import com.milevex.jimage.R;

import java.util.Locale;

/**
 * The filter chain for each filter id the app offers. 130 (the original) and unknown ids get the
 * image unchanged.
 */
public class GLFilterType {

    /** The colours that filters 351 to 366 lay over a lifted image. */
    private static final int[] OVERLAY_COLORS = {
            0x30ff8040, 0x30ffd040, 0x3080ff80, 0x3040c0ff,
            0x304060ff, 0x30a060ff, 0x30ff60c0, 0x30ff4060,
            0x20ffb080, 0x20c0ff40, 0x2040ffd0, 0x20d080ff,
            0x40806040, 0x40405060, 0x40f0e0c0, 0x40203040,
    };

    /** A blend mode of photoshop_math_fp with one colour, mixed in by the intensity. */
    private static final String PHOTOSHOP_SHADER = ""
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float intensity;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 blended = %s(c.rgb, vec3(%.3f, %.3f, %.3f));\n"
            + "    gl_FragColor = vec4(mix(c.rgb, blended, intensity), c.a);\n"
            + "}";

    public static GLFilterBase getFilterSet(Context context, int id) {
        // Checked before the switch: id 351 takes OVERLAY_COLORS[0] and id 366 takes the last of
        // the 16 entries.
        if (id >= 351 && id <= 366) {
            // The colour comes straight from the table by id - 351, so widening this range also
            // needs more table entries, or the index runs past the end.
            return group(lift(0.06f), new GLFilterColorOverlay(OVERLAY_COLORS[id - 351]));
        }
        switch (id) {
            case 201: return group(lift(0.05f), new GLFilterSaturation(1.1f));
            case 209: return group(new GLFilterSaturation(1.4f), new GLFilterContrast(20));
            case 221: return new GLFilterFood(context);
            case 222: return new GLFilterLove(context);
            case 223: return new GLFilterNight(context);
            case 224: return new GLFilterHolga();
            case 225: return group(new GLFilterGlow(context), new GLFilterSaturation(1.2f));
            case 226: return new GLFilterFood(context, 1.1f, false, 0.6f);
            case 227: return new GLFilterLove(context, 0x40ffb000);
            case 228: return new GLFilterLove(context, 0x4010a0ff);
            case 229: return new GLFilterGaussianSelectiveBlur(2.0f);
            case 230: return group(new GLFilterGrayscale(), new GLFilterContrast(30));
            case 301: return photoshop(context, "blendSoftLight", 0xf0a060);
            case 302: return photoshop(context, "blendSoftLight", 0x6090f0);
            case 303: return photoshop(context, "blendOverlay", 0xf08cb4);
            case 304: return photoshop(context, "blendScreen", 0x403020);
            case 305: return photoshop(context, "blendMultiply", 0xf0d8b0);
            case 306: return photoshop(context, "blendOverlay", 0x50b4b4);
            case 307: return photoshop(context, "blendColor", 0x70a050);
            case 401: return new GLFilterTwoColor(0xff1a2a5a, 0xfff0e0c0);
            case 402: return new GLFilterTwoColor(0xff4a1a6a, 0xfff0d040);
            case 403: return new GLFilterTwoColor(0xff105a5a, 0xfff0a0c0);
            case 404: return group(new GLFilterGamma(1.4f), new GLFilterSaturation(1.2f));
            case 405: return group(new GLFilterBrightness(20), new GLFilterSaturation(0.8f));
            case 406: return group(new GLFilterDehaze(context, 1.0f), new GLFilterContrast(20));
            case 407: return group(new GLFilterHolga(), new GLFilterGlow(context));
            case 408: return group(new GLFilterNight(context), new GLFilterColorOverlay(0x302040a0));
            case 409: return group(new GLFilterLove(context), new GLFilterGlow(context));
            case 501: return new GLFilterGrayscale();
            case 502: return group(new GLFilterGrayscale(), new GLFilterContrast(60));
            case 503: return group(new GLFilterGrayscale(), lift(0.15f));
            case 504: return new GLFilterTwoColor(0xff3c2814, 0xfff0dcb4);
            case 505: return group(new GLFilterGrayscale(), new GLFilterHolga());
            case 551: return group(new GLFilterFood(context), overlay(context));
            case 552: return group(new GLFilterLove(context), overlay(context));
            case 553: return group(lift(0.1f), overlay(context));
            case 901: return group(new GLFilterFood(context), new GLFilterGaussianSelectiveBlur());
            default: return new GLFilterBase();
        }
    }

    private static GLFilterGroup group(GLFilterBase... filters) {
        // Filters are added in argument order.
        GLFilterGroup group = new GLFilterGroup();
        for (GLFilterBase filter : filters) {
            group.addFilter(filter);
        }
        return group;
    }

    /** Lifts black to the given level. */
    private static GLFilterToneCurve lift(float black) {
        // Two control points make the composite curve a straight line from black up to 1; with
        // black 0.06, level 0 maps to 15 and level 128 to round(135.6) = 136.
        GLFilterToneCurve curve = new GLFilterToneCurve();
        curve.setRgbCompositeControlPoints(new PointF[]{new PointF(0f, black), new PointF(1f, 1f)});
        return curve;
    }

    private static GLFilterBase photoshop(Context context, String blendMode, int rgb) {
        // Fills in the shader's blend-function name and the colour's three channels as 0..1
        // decimals. Locale.US keeps the decimal point a dot, which GLSL needs; another locale
        // could write a comma. For example 0xff8000 gives vec3(1.000, 0.502, 0.000).
        String shader = String.format(Locale.US, PHOTOSHOP_SHADER, blendMode,
                ((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f);
        return new GLFilterPhotoshop(context, shader).supportValueRange(true);
    }

    private static GLFilterBase overlay(Context context) {
        // Every call builds a new overlay filter on the same drawable.
        return new GLFilterOverlayImage(context).setOverlayResource(R.drawable.gl_overlay_light);
    }
}
