/*
 * Ties one Android Surface to an EGL window surface that EglCore creates in the constructor, then
 * routes make-current, buffer swaps, presentation timestamps and size queries to EglCore with that
 * surface. A frame is drawn after makeCurrent and sent by swapBuffers, with setPresentationTime
 * called before the swap. After release the EGL handle is EGL_NO_SURFACE and the Surface field is
 * null, so a second release skips the Surface.
 */
package com.milevex.jimage.media.glutils;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface, such as a MediaCodec input surface. release() also releases
 * the Surface.
 */
public class WindowSurface {
    private final EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private Surface mSurface;

    public WindowSurface(EglCore eglCore, Surface surface) {
        mEglCore = eglCore;
        mSurface = surface;
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    /**
     * The time the next swapBuffers hands on with the frame, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }

    public int getWidth() {
        // Asked of EGL on each call rather than stored.
        return mEglCore.querySurface(mEGLSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return mEglCore.querySurface(mEGLSurface, EGL14.EGL_HEIGHT);
    }

    public void release() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }
}
