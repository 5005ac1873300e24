/*
 * Displays preview frames with OpenGL ES 2.0 by handing all drawing to a GLPreviewRenderer, which
 * creates the SurfaceTexture and reports it back through onPreviewSurfaceTextureCreated. From then
 * on each new frame on that texture reaches onFrameAvailable, which marks the renderer's frame
 * ready and requests one redraw. A caller-supplied TextureView listener is told when the texture
 * becomes available, when the holder surface changes size, and when it is destroyed. Filter and
 * encoder are forwarded into the renderer; the encoder is installed on the GL thread so it can
 * pick up the renderer's current EGL context.
 */
package com.milevex.jimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.milevex.jimage.gl.GLFilterRenderer;
import com.milevex.jimage.gl.GLPreviewRenderer;
import com.milevex.jimage.gl.GlUtil;
import com.milevex.jimage.media.encoder.TextureVideoEncoder;
import com.milevex.utils.DisplayUtil;

public class GLPreview extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener,
        GLPreviewRenderer.OnPreviewSurfaceTextureListener {
    private static final String TAG = "GLPreview";
    
    private int mWidth;
    private int mHeight;
    
    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    private TextureView.SurfaceTextureListener mSurfaceTextureListener;
    private GLPreviewRenderer mPreviewRenderer;
    private boolean mMatrixChanged;
    private final Matrix mMatrix = new Matrix();
    private Handler mHandler;
    
    private Runnable mUpdateTextureRunnable = new Runnable() {

		@Override
		public void run() {
			if (mSurfaceTexture != null) {
				mSurfaceTexture.updateTexImage();
			}
		}
	};
	
	
    public GLPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Bound to the main looper so listener callbacks posted from the GL thread run on the UI
        // thread.
        mHandler = new Handler(context.getMainLooper());
        
        // GL rendering is only set up when OpenGL ES 2.0 is available.
        if (GlUtil.detectOpenGLES20(context)) {
        	setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
            setEGLContextClientVersion(2);
            mPreviewRenderer = new GLPreviewRenderer(context);
            mPreviewRenderer.setOnPreviewSurfaceTextureListener(this);
            setRenderer(mPreviewRenderer);
            // Frames are drawn only when requestRender is called, which onFrameAvailable does once
            // per new camera frame.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            
            // Registered only in this branch, so without ES 2.0 no size or destroy callbacks ever
            // reach the listener.
            getHolder().addCallback(mCallback);
        }
    }
    
    public void setFilterRenderer(GLFilterRenderer filterRenderer) {
        if (mPreviewRenderer != null) {
            mPreviewRenderer.setFilterRenderer(filterRenderer);
        }
    }

    public void setVideoEncoder(final TextureVideoEncoder encoder) {
        Log.d(TAG, "setVideoEncoder:mTextureId="+mTextureId + ",encoder="+encoder);
        if (mPreviewRenderer != null) {
        	// Runs on the GL thread, where eglGetCurrentContext returns the renderer's context for
        	// the encoder to share; the caller then blocks on the renderer's monitor until notify
        	// or at most 500 ms.
        	queueEvent(new Runnable() {
				
				@Override
				public void run() {
					synchronized (mPreviewRenderer) {
						if (encoder != null) {
		        			encoder.setEglContext(EGL14.eglGetCurrentContext());
		        		}
		        		
		        		mPreviewRenderer.setVideoEncoder(encoder);
		        		
		        		synchronized (mPreviewRenderer) {
		        			mPreviewRenderer.notify();
		                }
					}
				}
			});
            
            try {
            	synchronized (mPreviewRenderer) {
            		mPreviewRenderer.wait(500);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void setPreviewSize(int width, int height) {
        if (mPreviewRenderer != null) {
        	// The incoming size goes through DisplayUtil's portrait helpers before the renderer
        	// receives it as frame size.
        	mPreviewRenderer.setFrameSize(DisplayUtil.getPortraitWidth(width, height), 
                    DisplayUtil.getPortraitHeight(width, height));
        }
    }
    
    public void onPreviewStarted(boolean started) {
        Log.d(TAG, "onPreviewStarted");
        if (mPreviewRenderer != null) {
        	mPreviewRenderer.onPreviewStarted(started);
        }
    }
    
    public float getOutputRatio() {
    	// Returns 0 when GL is unavailable and no renderer exists.
    	return (mPreviewRenderer != null) ? mPreviewRenderer.getOutputRatio() : 0;
    }

    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        // A listener identical to this view is ignored; any other value, including null, replaces
        // the current one.
        if (listener != this) {
            mSurfaceTextureListener = listener;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mPreviewRenderer != null) {
            // Marks the frame ready before requesting the redraw, so the draw pass triggered by
            // requestRender has a frame to use.
            mPreviewRenderer.frameReady();
            requestRender();
        }
    }

    public void setTransform(Matrix transform) {
    	// Copies the matrix rather than keeping the caller's instance, and flags that it changed.
    	mMatrix.set(transform);
    	mMatrixChanged = true;
    }
    
    public Matrix getTransform(Matrix matrix) {
    	// Fills the given matrix when supplied, otherwise allocates one, so callers can reuse an
    	// instance.
    	if (matrix == null) {
    		matrix = new Matrix();
    	}
    	matrix.set(mMatrix);
		return matrix;
    }
    
    public Bitmap getBitmap(int width, int height) {
    	return null;
    }
    
    private void applyTransformMatrix() {
    }

	@Override
	public void onPreviewSurfaceTextureCreated(SurfaceTexture st, int texName) {
		Log.v(TAG, "onPreviewSurfaceTextureCreated, st:" + st + " texture:" + texName);
		// Called by the renderer; the size passed on below is whatever surfaceChanged last stored,
		// or 0 by 0 if it has not run yet.
		mSurfaceTexture = st;
		mTextureId = texName;
		if (mSurfaceTexture != null) {
			mSurfaceTexture.setOnFrameAvailableListener(this);
		}
		
		if (mPreviewRenderer != null && mSurfaceTextureListener != null) {
			// Posted through the main-thread handler so the listener is not called on the GL
			// thread.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mSurfaceTextureListener.onSurfaceTextureAvailable(mSurfaceTexture, mWidth, mHeight);
				}
			});
		}
	}
	
	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed()");
			if (mSurfaceTextureListener != null) {
				// The listener is told before the renderer is released, while mSurfaceTexture
				// still refers to the texture.
				mSurfaceTextureListener.onSurfaceTextureDestroyed(mSurfaceTexture);
			}
			
			if (mPreviewRenderer != null) {
				mPreviewRenderer.release();
			}
			
			// Cleared afterwards so later texture-available notifications need a fresh texture
			// from the renderer.
			mSurfaceTexture = null;
			mTextureId = 0;
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated()");
			
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			Log.d(TAG, "surfaceChanged(), w:"+w+" h:"+h);
			// Stored for the next onSurfaceTextureAvailable, which reports these dimensions.
			mWidth = w;
			mHeight = h;
			
			if (mSurfaceTextureListener != null) {
				mSurfaceTextureListener.onSurfaceTextureSizeChanged(mSurfaceTexture, w, h);
			}
		}
	};
}
