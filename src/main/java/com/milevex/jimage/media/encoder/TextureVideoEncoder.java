/*
 * Feeds texture frames to the shared video encoder and fires onReachedMaxDuration once the
 * recording time reaches a set limit.
 */
package com.milevex.jimage.media.encoder;

import android.opengl.EGLContext;

public class TextureVideoEncoder extends MediaVideoEncoder {
	private static final String TAG = "TextureVideoEncoder";
    
    public static interface TextureVideoEncoderListener extends MediaEncoderListener {
        public void onReachedMaxDuration();
        
    }
     
	private boolean mIsMaxFrameRate;
    private TextureVideoEncoderListener mEncoderListener;
    private long mMaxDuration;
	
	public TextureVideoEncoder(final MediaMuxerWrapper muxer, final TextureVideoEncoderListener listener, 
            int width, int height) {
		super(muxer, listener, width, height);
		mIsRealtime = false;
        mEncoderListener = listener;
        mIsMaxFrameRate = true;
        // A limit of zero turns off the check in textureAvailable.
        mMaxDuration = 0;
    }

    public Object getDrawSync() {
        return mRenderHandler.getDrawSync();
    }

    /**
     * The value is in milliseconds, because textureAvailable compares it to getRecordingTimeUs() /
     * 1000. Zero or less turns the check off.
     */
    public void setMaxDuration(long duration) {
        mMaxDuration = duration;
    }
    
	public void setIsMaxFrameRate(boolean isMax) {
        super.setIsMaxFrameRate(isMax);
	    mIsMaxFrameRate = isMax;
	}

	public boolean isReadyToFrame() {
		return true;
	}

	public boolean isStarted() {
		// True while neither a stop nor a pause has been requested.
		return !mRequestStop && !mRequestPause;
	}

    public void setEglContext(final EGLContext shared_context) {
        setEglContext(shared_context, -1);
    }

    public boolean textureAvailable(final int textureId, long timestamp) {
        boolean result = super.frameAvailableSoon(textureId, timestamp);

        if (mMaxDuration > 0) {
            // For example, 10,500,000 us of recording gives 10500 ms, which meets a limit of
            // 10000.
            long duration = getRecordingTimeUs() / 1000;
            if (duration > 0 && duration >= mMaxDuration) {
                if (mEncoderListener != null) {
                    mEncoderListener.onReachedMaxDuration();
                    // The limit is cleared only when a listener exists, so onReachedMaxDuration
                    // fires once. With no listener the check repeats on every frame without
                    // firing.
                    mMaxDuration = 0;
                }
            }
        }

        return result;
    }

}
