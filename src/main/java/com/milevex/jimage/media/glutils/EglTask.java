package com.milevex.jimage.media.glutils;

import android.opengl.EGLContext;
import android.opengl.EGLSurface;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Runnable for a thread of its own that owns an EGL context (shared with another when one is
 * given) and runs the requests queued to it on that thread, until releaseSelf. Its own 1x1
 * off-screen surface is current between requests.
 */
public abstract class EglTask implements Runnable {
    private static final int REQUEST_RUN = -1;
    private static final int REQUEST_QUIT = -2;

    private static final class Request {
        final int mRequest;
        final int mArg1;
        final Object mArg2;

        Request(int request, int arg1, Object arg2) {
            mRequest = request;
            mArg1 = arg1;
            mArg2 = arg2;
        }
    }

    private final LinkedBlockingQueue<Request> mQueue = new LinkedBlockingQueue<Request>();
    private final EGLContext mSharedContext;
    private final int mFlags;
    private EglCore mEglCore;
    private EGLSurface mEglSurface;

    public EglTask(EGLContext sharedContext, int flags) {
        mSharedContext = sharedContext;
        mFlags = flags;
    }

    protected abstract void onStart();

    protected abstract void onStop();

    /**
     * Returns true to end the task.
     */
    protected abstract boolean onError(Exception e);

    /**
     * Handles a request other than a queued Runnable; returns true to end the task.
     */
    protected abstract boolean processRequest(int request, int arg1, Object arg2);

    @Override
    public void run() {
        mEglCore = new EglCore(mSharedContext, mFlags);
        mEglSurface = mEglCore.createOffscreenSurface(1, 1);
        makeCurrent();
        boolean quit = false;
        try {
            onStart();
        } catch (Exception e) {
            quit = onError(e);
        }
        while (!quit) {
            Request request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                if (request.mRequest == REQUEST_QUIT) {
                    quit = true;
                } else if (request.mRequest == REQUEST_RUN) {
                    ((Runnable) request.mArg2).run();
                } else {
                    quit = processRequest(request.mRequest, request.mArg1, request.mArg2);
                }
            } catch (Exception e) {
                quit = onError(e);
            }
        }
        onStop();
        mEglCore.releaseSurface(mEglSurface);
        mEglCore.release();
    }

    public EglCore getEglCore() {
        return mEglCore;
    }

    public void queueEvent(Runnable task) {
        mQueue.offer(new Request(REQUEST_RUN, 0, task));
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEglSurface);
    }

    /**
     * Ends the task once the requests queued before this one have run.
     */
    public void releaseSelf() {
        mQueue.offer(new Request(REQUEST_QUIT, 0, null));
    }
}
