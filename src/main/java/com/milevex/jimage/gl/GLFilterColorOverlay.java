/*
 * Hands the same colour to the two-colour base as both its colours.
 */
package com.milevex.jimage.gl;

/**
 * One ARGB colour laid over the whole image by its alpha (0x40ff10be: a quarter pink).
 */
public class GLFilterColorOverlay extends GLFilterTwoColor {
    public GLFilterColorOverlay(int color) {
        super(color, color);
    }
}
