/*
 * Runs Runnables one at a time on a dedicated thread whose EGL context is made current at start
 * and released when the loop ends. Callers hand work to queueEvent and block until it finishes.
 * finish queues a task that clears the running flag, so the loop stops after that task. setResult
 * and getResult pass a bitmap between the caller and the work through a volatile field.
 */
package com.milevex.jimage.gl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread with its own off-screen GL context (a 1x1 pbuffer) for GL work without a preview,
 * such as filtering a photo. queueEvent runs the work there and returns when it is done; the
 * result slot carries a bitmap to and from the work.
 */
public class GLRenderThread extends Thread {
    private static final String TAG = "GLRenderThread";

    /**
     * Initialised before the constructor starts the thread, so work can be queued straight away;
     * initEgl runs before the first task is taken.
     */
    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
    private volatile boolean mRunning = true;
    private volatile Bitmap mResult;

    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

    public GLRenderThread() {
        super(TAG);
        start();
    }

    @Override
    public void run() {
        initEgl();
        while (mRunning) {
            try {
                // An interrupt while waiting ends the loop and still releases EGL.
                mQueue.take().run();
            } catch (InterruptedException e) {
                break;
            }
        }
        releaseEgl();
    }

    /**
     * Runs the work on this thread and waits for it; what it throws is thrown here.
     */
    public void queueEvent(Runnable runnable) {
        // Must not be called from this thread itself, since it would wait for a task that only
        // this thread can run.
        FutureTask<Void> task = new FutureTask<Void>(runnable, null);
        mQueue.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting; the task may still run
            // later.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // Unwraps the work's failure so the caller sees the original Error or
            // RuntimeException; anything else is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }

    /** Ends the thread after the queued work; its GL context is released. */
    public void finish() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Set from inside the loop, so every task queued before this one has already run;
                // releaseEgl then runs on this thread, not necessarily before finish returns.
                mRunning = false;
            }
        });
    }

    public void setResult(Bitmap result) {
        mResult = result;
    }

    public Bitmap getResult() {
        return mResult;
    }

    private void initEgl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The array gets the major version at index 0 and the minor version at index 1. On failure
        // the thread still runs its queue, but without a current context.
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            Log.e(TAG, "eglInitialize failed");
            return;
        }
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] == 0) {
            Log.e(TAG, "no EGL config");
            return;
        }
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The 1x1 pbuffer exists so that the context can be made current.
        mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            Log.e(TAG, "eglMakeCurrent failed");
        }
    }

    private void releaseEgl() {
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context before destroying it and the surface.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            EGL14.eglTerminate(mEglDisplay);
        }
        mEglDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
