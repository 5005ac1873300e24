/*
 * Builds a 256-level lookup table from four spline curves and feeds it to the shader as a texture.
 * Each setter replaces one point array and recomputes the whole table under the object's lock.
 * onPreDraw holds the same lock while it creates the texture on first use, re-uploads the bytes
 * only when the table has changed, and binds it on unit 3. destroy deletes the texture.
 */
package com.milevex.jimage.gl;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Tone curves: control points in 0..1 for the red, green and blue channels and for all three
 * (the composite, applied after the channel's own). A natural cubic spline through the points
 * gives each channel a 256-entry lookup table; the tables go to the shader as a 256x1 texture
 * (red table in r, green in g, blue in b).
 */
public class GLFilterToneCurve extends GLFilterBase {
    private static final String TONE_CURVE_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D toneCurveTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float r = texture2D(toneCurveTexture, vec2(c.r, 0.0)).r;\n"
            + "    float g = texture2D(toneCurveTexture, vec2(c.g, 0.0)).g;\n"
            + "    float b = texture2D(toneCurveTexture, vec2(c.b, 0.0)).b;\n"
            + "    gl_FragColor = vec4(r, g, b, c.a);\n"
            + "}";

    /**
     * curve only reads the points, so one shared array serves as the straight default for all four
     * channels.
     */
    private static final PointF[] LINEAR = {new PointF(0f, 0f), new PointF(1f, 1f)};
    private static final int TONE_CURVE_UNIT = 3;

    private PointF[] mRgbCompositeControlPoints = LINEAR;
    private PointF[] mRedControlPoints = LINEAR;
    private PointF[] mGreenControlPoints = LINEAR;
    private PointF[] mBlueControlPoints = LINEAR;

    /** The lookup texture's pixels: RGBA for each of the 256 input levels. */
    final byte[] mToneCurveBytes = new byte[256 * 4];
    private boolean mToneCurveChanged;
    private int mToneCurveTexture;
    private int mToneCurveLocation;

    public GLFilterToneCurve() {
        super(TONE_CURVE_FRAGMENT_SHADER);
        // Fills the table at once, so the first draw uploads identity curves even if no setter is
        // ever called.
        updateToneCurve();
    }

    /**
     * Keeps the caller's array without copying it; points must be sorted by x, and editing the
     * array later has no effect until some setter runs again.
     */
    public void setRgbCompositeControlPoints(PointF[] points) {
        mRgbCompositeControlPoints = points;
        updateToneCurve();
    }

    public void setRedControlPoints(PointF[] points) {
        mRedControlPoints = points;
        updateToneCurve();
    }

    public void setGreenControlPoints(PointF[] points) {
        mGreenControlPoints = points;
        updateToneCurve();
    }

    public void setBlueControlPoints(PointF[] points) {
        mBlueControlPoints = points;
        updateToneCurve();
    }

    private synchronized void updateToneCurve() {
        int[] rgb = curve(mRgbCompositeControlPoints);
        int[] red = curve(mRedControlPoints);
        int[] green = curve(mGreenControlPoints);
        int[] blue = curve(mBlueControlPoints);
        for (int i = 0; i < 256; i++) {
            // The channel curve is looked up first and the composite is applied to its output: if
            // red[i] is 128, red byte i is rgb[128].
            mToneCurveBytes[i * 4] = (byte) rgb[red[i]];
            mToneCurveBytes[i * 4 + 1] = (byte) rgb[green[i]];
            mToneCurveBytes[i * 4 + 2] = (byte) rgb[blue[i]];
            mToneCurveBytes[i * 4 + 3] = (byte) 255;
        }
        // onPreDraw sees this flag and uploads the bytes on the next draw.
        mToneCurveChanged = true;
    }

    /**
     * The natural cubic spline through the points (sorted by x), sampled at the 256 levels and
     * clamped to 0..255; outside the first and last point the end values hold.
     */
    static int[] curve(PointF[] p) {
        int n = p.length;
        double[] y2 = new double[n];
        double[] u = new double[n];
        // Forward sweep of the tridiagonal system for the second derivatives y2; y2[0] and u[0]
        // stay 0, which is the natural end condition.
        for (int i = 1; i < n - 1; i++) {
            double sig = (p[i].x - p[i - 1].x) / (p[i + 1].x - p[i - 1].x);
            double q = sig * y2[i - 1] + 2.0;
            y2[i] = (sig - 1.0) / q;
            double slope = (p[i + 1].y - p[i].y) / (p[i + 1].x - p[i].x)
                    - (p[i].y - p[i - 1].y) / (p[i].x - p[i - 1].x);
            u[i] = (6.0 * slope / (p[i + 1].x - p[i - 1].x) - sig * u[i - 1]) / q;
        }
        // Back substitution; y2[n-1] is still 0, so both ends have zero curvature. With two points
        // the loop above never runs, all y2 stay 0, and the curve is the straight line between
        // them.
        for (int k = n - 2; k >= 0; k--) {
            y2[k] = y2[k] * y2[k + 1] + u[k];
        }

        int[] table = new int[256];
        // x only grows, so the segment index k is kept across samples and only moves forward.
        int k = 0;
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            double y;
            if (x <= p[0].x) {
                y = p[0].y;
            } else if (x >= p[n - 1].x) {
                y = p[n - 1].y;
            } else {
                while (x > p[k + 1].x) {
                    k++;
                }
                double h = p[k + 1].x - p[k].x;
                double a = (p[k + 1].x - x) / h;
                double b = (x - p[k].x) / h;
                // Linear interpolation plus a cubic correction from the segment's second
                // derivatives; at a = 1 or b = 1 it hits the control point exactly.
                y = a * p[k].y + b * p[k + 1].y
                        + ((a * a * a - a) * y2[k] + (b * b * b - b) * y2[k + 1]) * h * h / 6.0;
            }
            // The spline can overshoot between points, hence the clamp; for example y = 0.06 gives
            // round(15.3) = 15.
            table[i] = (int) Math.round(Math.min(Math.max(y, 0.0), 1.0) * 255.0);
        }
        return table;
    }

    @Override
    protected void onInit() {
        super.onInit();
        mToneCurveLocation = GLES20.glGetUniformLocation(getProgram(), "toneCurveTexture");
        // Forgets any earlier texture id, so the first onPreDraw after init generates a new
        // texture and uploads the table.
        mToneCurveTexture = 0;
    }

    @Override
    protected synchronized void onPreDraw() {
        super.onPreDraw();
        // The unit is made active before the bind, so the texture lands on unit 3 and the upload
        // below goes to it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + TONE_CURVE_UNIT);
        if (mToneCurveTexture == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mToneCurveTexture = textures[0];
            mToneCurveChanged = true;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mToneCurveTexture);
        if (mToneCurveChanged) {
            GlUtil.setTextureParameters(GLES20.GL_TEXTURE_2D);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(mToneCurveBytes));
            mToneCurveChanged = false;
        }
        GLES20.glUniform1i(mToneCurveLocation, TONE_CURVE_UNIT);
    }

    @Override
    public void destroy() {
        GlUtil.deleteTexture(mToneCurveTexture);
        mToneCurveTexture = 0;
        super.destroy();
    }
}
