/*
 * Records the GL preview and microphone into the file set by setOutputFile, behind setters shaped
 * like MediaRecorder's; the output path, video size, orientation hint, front-facing flag and max
 * duration are read when start() runs, so they are set first. start() builds the muxer wrapper
 * with a video and an audio encoder and counts them in mStopCount. The shared listener hands the
 * video encoder to the preview once it is prepared, detaches it when it stops, and decrements the
 * count under mSyncStop. stop() stops the muxer, then waits on that lock for the encoders to
 * report.
 */
package com.milevex.jimage.media;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.milevex.jimage.media.encoder.MediaAudioEncoder;
import com.milevex.jimage.media.encoder.MediaEncoder;
import com.milevex.jimage.media.encoder.MediaMuxerWrapper;
import com.milevex.jimage.media.encoder.TextureVideoEncoder;
import com.milevex.jimage.utils.DebugLog;
import com.milevex.jimage.view.GLPreview;
import com.milevex.utils.DisplayUtil;

import java.io.FileDescriptor;
import java.io.IOException;

public class MovieRecorder  {

	private static final String TAG = "MovieRecorder";

	private Activity mActivity;
	private MediaMuxerWrapper mMuxer;
	private String mPath;
	private GLPreview mCameraView;

	private int mWidth;
	private int mHeight;
	private int mDisplayOrientation;
	/**
	 * Degrees from setOrientationHint, 0 until set; start() mirrors it for the front camera before
	 * deriving the muxer rotation.
	 */
	private int mDeviceOrientation = 0;

	private boolean mIsFrontFacing;
	/**
	 * Milliseconds, 0 until setMaxDuration is called; it is handed to the video encoder in
	 * onPrepared, not at construction.
	 */
	private long mMaxDuration;
	private boolean mIsMaxFrameRate;

	public MovieRecorder(Activity activity, GLPreview cameraView) {
		mActivity = activity;
		mCameraView = cameraView;
		mMaxDuration = 0;
		mIsMaxFrameRate = true;
	}


	public void setIsMaxFrameRate(boolean isMax) {
		mIsMaxFrameRate = isMax;
	}

	/**
	 * Throws RuntimeException when recording is unsupported or no path is set, and rewraps any
	 * IOException from building the muxer or encoders the same way.
	 */
	public void start() {
		DebugLog.v(TAG, "startRecording:");
		if (!MediaMuxerWrapper.SUPPORT_VIDEO_RECORDING) {
			Log.e(TAG, "failed to start, sdk ver = " + Build.VERSION.SDK_INT);
			throw new RuntimeException("not support sdk " + Build.VERSION.SDK_INT);
		}
		if (mPath == null) {
			Log.e(TAG, "path is null");
			throw new RuntimeException("output path is null");
		}

		// Reset before the encoders are built so each onStopped decrements a count that belongs to
		// this recording only.
		mStopCount = 0;
		mIsPaused = false;

		try {
			int deviceOrientation = mDeviceOrientation;
			if(mIsFrontFacing) {
				deviceOrientation = 360 - deviceOrientation;
			}
			// Worked numbers: back camera with hint 90 gives (90-90+360)%360 = 0, hint 0 gives
			// 270; front camera with hint 90 is mirrored to 270 and gives 180.
			int degrees = (deviceOrientation - 90 + 360) % 360;
			mMuxer = new MediaMuxerWrapper(mPath);
			mMuxer.setOrientation(degrees);

			int portraitWidth = DisplayUtil.getPortraitWidth(mWidth, mHeight);
			int portraitHeight = DisplayUtil.getPortraitHeight(mWidth, mHeight);
			float outputRatio = mCameraView.getOutputRatio();
			int width = DisplayUtil.getActualWidthByRatio(portraitWidth, portraitHeight, outputRatio);
			int height = DisplayUtil.getActualHeightByRatio(portraitWidth, portraitHeight, outputRatio);

			// The encoder is not kept here; it comes back only through the listener, and the count
			// rises once per encoder so stop() knows how many onStopped calls to wait for.
			new TextureVideoEncoder(mMuxer, mMediaEncoderListener, width, height);
			mStopCount++;

			new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
			mStopCount++;

			mMuxer.prepare();
			mMuxer.startRecording();
		} catch (IOException e) {
			Log.e(TAG, "startCapture:", e);
			throw new RuntimeException(e.getMessage());
		}
	}

	public void stop() {
		DebugLog.v(TAG, "stopRecording:mMuxer=" + mMuxer);
		if (!MediaMuxerWrapper.SUPPORT_VIDEO_RECORDING) {
			throw new RuntimeException("not support sdk " + Build.VERSION.SDK_INT);
		}
		mIsPaused = false;
		if (mMuxer != null) {
			mMuxer.stopRecording();
			// Cleared so a second stop() skips the wait and pause()/resume() no longer reach the
			// stopped muxer.
			mMuxer = null;

			// give each encoder still running up to 100 ms to report that it has stopped
			int running;
			// The count is read under the lock; each pass waits only while encoders remain, and
			// returns on a notify from onStopped or after the timeout, so an encoder that never
			// reports costs at most 100 ms.
			synchronized (mSyncStop) {
				running = mStopCount;
			}
			for (int i = 0; i < running; i++) {
				long startTime = System.currentTimeMillis();
				try {
					synchronized (mSyncStop) {
						if (mStopCount > 0) {
							mSyncStop.wait(100);
						}
					}
				} catch (InterruptedException e) {
					// An interrupt ends only the current wait; the loop still runs its remaining
					// passes.
					e.printStackTrace();
				}
				DebugLog.d(TAG, "wait done for " + (System.currentTimeMillis() - startTime) + " ms, mStopCount:" + mStopCount);
			}
		}
	}

	/**
	 * Lock that guards mStopCount between stop() and whatever thread calls onStopped.
	 */
	private Object mSyncStop = new Object();
	private int mStopCount;
	private final TextureVideoEncoder.TextureVideoEncoderListener mMediaEncoderListener = new TextureVideoEncoder.TextureVideoEncoderListener() {
		@Override
		public void onReachedMaxDuration() {
			Log.v(TAG, "onReachedMaxDuration");
			// Posts MAX_DURATION_REACHED with a null recorder and extra 0 to the UI thread;
			// dropped when no activity or info listener is present.
			if (mActivity != null && mOnInfoListener != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mOnInfoListener.onInfo(
								null,
								MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
								0);
					}
				});
			}
		}

		@Override
		public void onPrepared(MediaEncoder encoder) {
			DebugLog.v(TAG, "onPrepared:encoder=" + encoder);
			// Only the video encoder gets the duration and frame rate settings and is attached to
			// the preview; the audio encoder is just logged.
			if (encoder instanceof TextureVideoEncoder) {
				final TextureVideoEncoder encoderTmp = (TextureVideoEncoder) encoder;

				encoderTmp.setMaxDuration(mMaxDuration);
				encoderTmp.setIsMaxFrameRate(mIsMaxFrameRate);
				mCameraView.setVideoEncoder(encoderTmp);
			}
		}

		@Override
		public void onStopped(MediaEncoder encoder) {
			DebugLog.v(TAG, "onStopped:encoder=" + encoder);
			if (encoder instanceof TextureVideoEncoder) {
				mCameraView.setVideoEncoder(null);
			}
			synchronized (mSyncStop) {
				mStopCount--;
				// Wakes one waiter in stop(), which then starts its next bounded wait.
				mSyncStop.notify();
			}
		}
	};

	private boolean mIsPaused;

	public boolean isPaused() {
		return mIsPaused;
	}

	/**
	 * The flag changes even when nothing is recording, so isPaused() reports it before start() as
	 * well.
	 */
	public void pause() throws IllegalStateException {
		mIsPaused = true;
		if (mMuxer != null) {
			mMuxer.pauseRecording();
		}
	}

	public void resume() throws IllegalStateException {
		mIsPaused = false;
		if (mMuxer != null) {
			mMuxer.resumeRecording();
		}
	}


	public void reset() {
	}

	public void release() {
	}


	public void setAudioSource(int audio_source) {
	}

	public void setVideoSource(int video_source) {
	}

	public void setProfile(CamcorderProfile profile) {
	}

	public void setMaxDuration(int max_duration_ms) {
		Log.v(TAG, "setMaxDuration = " + max_duration_ms);
		// The int milliseconds widen to long; this must run before start() for the video encoder
		// to receive it.
		mMaxDuration = max_duration_ms;
	}

	public void setMaxFileSize(long max_filesize_bytes) {
	}

	public void prepare() throws IllegalStateException, IOException {
	}


	public void setOutputFile(FileDescriptor fd) {
		// Only path output is accepted; this overload throws on every call.
		throw new RuntimeException("setOutputFile(FileDescriptor) is not support method");
	}


	public void setOutputFile(String path) {
		DebugLog.d(TAG, "setOutputFile, path:" + path);
		mPath = path;
	}

	public void setVideoSize(int width, int height) {
		DebugLog.d(TAG, "setVideoSize, width:" + width + ", height:" + height);
		mWidth = width;
		mHeight = height;
	}

	public void setOrientationHint(int degrees) {
		DebugLog.d(TAG, "setOrientationHint, degrees:" + degrees);
		mDeviceOrientation = degrees;
	}

	public void setLocation(float latitude, float longitude) {
	}

	public void setOnInfoListener(MediaRecorder.OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	MediaRecorder.OnInfoListener mOnInfoListener;

	public void setOnErrorListener(MediaRecorder.OnErrorListener listener) {
	}

	public void setDisplayOrientation(int orientation) {
		DebugLog.d(TAG, "setDisplayOrientation, degrees:" + orientation);
		mDisplayOrientation = orientation;
	}

	public void setCamera(Camera camera) {
	}

	public void setIsFrontFacing(boolean isFrontFacing) {
		mIsFrontFacing = isFrontFacing;
	}
}
