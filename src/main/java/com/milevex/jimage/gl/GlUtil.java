/*
 * Static helpers that the filters call on the GL thread: creating and configuring textures,
 * compiling and linking shader programs, logging GL errors and missing locations, building direct
 * float buffers for vertex data, and reading a frame buffer back into an int array. The texture
 * and program helpers return 0 on failure, the same id that deleteTexture skips.
 */
package com.milevex.jimage.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers shared by the filters: textures, shader programs, buffers and pixel read-back.
 * Everything except createFloatBuffer and readTextFileFromRawResource needs a current GL context.
 */
public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * An external (OES) texture for a SurfaceTexture, such as the camera preview.
     */
    public static int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // External textures are bound on GL_TEXTURE_EXTERNAL_OES, which allows only clamp-to-edge
        // wrapping and no mipmaps, matching setTextureParameters.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        checkGlError("createTextureObject");
        return textures[0];
    }

    public static int createBitmapTexture(Bitmap bitmap) {
        return createBitmapTexture(bitmap, false);
    }

    /**
     * Uploads the bitmap as a 2D texture; its first row lands at texture coordinate t = 0.
     * Returns 0 for a missing or recycled bitmap.
     */
    public static int createBitmapTexture(Bitmap bitmap, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("createBitmapTexture");
        // Recycling happens only after texImage2D has copied the pixels into GL, so the texture
        // keeps them.
        if (recycle) {
            bitmap.recycle();
        }
        return textures[0];
    }

    static void setTextureParameters(int target) {
        // Linear filtering without mipmaps and clamp-to-edge wrapping are what OpenGL ES 2.0
        // requires for a non-power-of-two texture to be complete; the default minifying filter
        // expects mipmaps, which these textures never get.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static void deleteTexture(int texture) {
        // 0 means no texture, so unset ids can be passed without a check.
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    static int createProgram(String vertexShader, String fragmentShader) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        // If either shader fails to compile, no program is created and 0 is returned.
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are flagged for deletion; they go with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static void checkGlError(String op) {
        // glGetError returns and clears one error flag per call, so one check reports at most one
        // earlier error; it only logs and never throws.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static void checkLocation(int location, String label) {
        // GL returns -1 for a name the program doesn't have or one the compiler dropped as unused.
        if (location < 0) {
            Log.e(TAG, "Unable to locate '" + label + "' in program");
        }
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float; the buffer is direct and in native order so GL can read it in
        // place.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        // Rewinds after put, so a reader starts from the first coordinate.
        buffer.position(0);
        return buffer;
    }

    /**
     * The frame buffer's pixels, GL rows bottom first, one RGBA pixel per int in native byte
     * order, as Bitmap.copyPixelsFromBuffer takes them.
     */
    public static int[] readPixels(int frameBuffer, int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // The frame buffer is left bound after the call.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        checkGlError("glReadPixels");
        int[] pixels = new int[width * height];
        // Each int holds one pixel's four bytes; for example a 2x2 buffer is 16 bytes and 4 ints.
        buffer.asIntBuffer().get(pixels);
        return pixels;
    }

    public static String readTextFileFromRawResource(Context context, int resourceId) {
        StringBuilder text = new StringBuilder();
        try (InputStream in = context.getResources().openRawResource(resourceId);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, ends with a newline; an IOException returns
                // null instead.
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "readTextFileFromRawResource", e);
            return null;
        }
        return text.toString();
    }

    public static boolean detectOpenGLES20(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // The major version sits in the upper 16 bits and the minor in the lower 16, so 0x20000 is
        // 2.0, and 0x30000 (3.0) also passes.
        return info.reqGlEsVersion >= 0x20000;
    }
}
