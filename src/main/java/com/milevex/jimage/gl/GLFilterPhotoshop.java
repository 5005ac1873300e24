/*
 * Prefixes the caller's fragment shader with a highp float declaration and the photoshop_math_fp
 * raw resource text, so that shader can use whatever the resource defines.
 */
package com.milevex.jimage.gl;

import android.content.Context;

import com.milevex.jimage.R;

public class GLFilterPhotoshop extends GLFilterColor {

    public GLFilterPhotoshop(Context context,String fShader) {

        super("precision highp float;\n" +
                getShaderFunc(context) + "\n\n" +
                fShader);
    }

    private static String getShaderFunc(Context context) {
        return GlUtil.readTextFileFromRawResource(context, R.raw.photoshop_math_fp);
    }


}
