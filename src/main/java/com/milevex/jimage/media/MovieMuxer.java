/*
 * Merges several recorded movies into one grid-layout movie. Each input is decoded onto its own
 * SurfaceTexture, its frames are drawn into one tile of a shared framebuffer, and the result goes
 * to a MovieEncoder; the inputs' 16-bit PCM sound is averaged into one track. A muxer thread with
 * its own Looper and EncoderHandler works alongside the encoder's GL thread, which calls back
 * through mMovieEncoderListener, and the MultiVideoDecoder callbacks. combineMultiRecordingFiles
 * starts the thread and then the encoder. The encoder's onReadyDrawContext creates the surfaces
 * and asks the thread to start decoding. Each recorded frame advances the decoder, and when
 * decoding ends the encoder stops and the thread quits. mReadyFence guards the thread's life
 * state, and mSync guards the counters that decide when a composited frame is ready.
 */
package com.milevex.jimage.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.milevex.jimage.gl.GLCameraFrame;
import com.milevex.jimage.gl.GLFrameBuffer;
import com.milevex.jimage.gl.GLSingleFrame;
import com.milevex.jimage.gl.GlUtil;
import com.milevex.jimage.media.decoder.AudioChunks;
import com.milevex.jimage.media.decoder.MultiVideoDecoder;
import com.milevex.jimage.media.encoder.MovieEncoder;
import com.milevex.jimage.media.encoder.TextureVideoEncoderOld;
import com.milevex.jimage.utils.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MovieMuxer implements Runnable {

    /**
     * Message codes handled by EncoderHandler on the muxer thread; MSG_FRAME_AVAILABLE carries a
     * 64-bit timestamp split across arg1 and arg2.
     */
    private static final int MSG_START_DECODING = 0;
    private static final int MSG_STOP_DECODING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_FRAME_ADVANCE = 3;
    private static final int MSG_QUIT = 5;

    private static final String TAG = "MovieMuxer";
    private static final boolean VERBOSE = false;

    /**
     * Lock and wait/notify monitor for mReady, mRunning and mHandler, which run() sets and clears
     * while other threads read them.
     */
    private Object mReadyFence = new Object();
    /**
     * Lock for mReleasedFrameCount and mNeedReleaseFrameCount, which the decoder callback and the
     * SurfaceTexture listeners both change.
     */
    private Object mSync = new Object();
    private boolean mReady;
    private boolean mRunning;
    private boolean mIsAbort;
    private Activity mActivity;
    private ArrayList<AudioChunks> mAudioChunks = new ArrayList<AudioChunks>();

    /**
     * Volatile because the muxer thread writes it and the caller, decoder and encoder threads read
     * it; it is null before run() starts and after the looper quits.
     */
    private volatile EncoderHandler mHandler;
    private MovieEncoder mMovieEncoder;
    private MovieMergeManagerListener mListener;
    private int mInputFrameWidth;
    private int mInputFrameHeight;
    private int mOutputFrameWidth;
    private int mOutputFrameHeight;
    private int mScreenLayoutNum = 1;
    private String mVideoFileName;
    private int mVideoOrientation;
    private Uri[] mVideoFileUri;
    private boolean[] mIsFrameUpdated;
    private MultiVideoDecoder mVideoDecoder;
    /**
     * Reused for each surface: it is refilled from that surface's getTransformMatrix before that
     * surface is drawn.
     */
    private float[] mSTMatrix = new float[16];
    private int mUpdateFrameIndex = 0;
    private int mRenderingCount = 0;
    private long mLastRecordingTimestamp = 0;
    /**
     * Kept strictly increasing, so the encoder never gets a timestamp equal to or below the
     * previous one.
     */
    private long mCurrentVideoTimestamp;
    /**
     * Set by the first decoded video frame and reset by startDecoding; it gates readyToRecord and
     * the final audio flush.
     */
    private boolean mIsAllFrameUpdated = false;
    private int mReleasedFrameCount = 0;
    private int mNeedReleaseFrameCount = 0;

    private GLMovieMergeFrame mGLMovieMergeFrameFilter;
    private GLSingleFrame mGLMovieMergeOutputFrameFilter;
    private GLCameraFrame mCameraFrame;

    /**
     * Per-input arrays built in onReadyDrawContext and indexed by input position, the same index
     * the decoder callbacks use.
     */
    int[] mVideoDecodedFrameTextureId;
    SurfaceTexture[] mDecoderSurfaces;

    private MultiVideoDecoder.VideoDecoderCallback mVideoDecoderCallback = new MultiVideoDecoder.VideoDecoderCallback() {

        @Override
        public void onDecoderFinished() {
            DebugLog.d(TAG, "onDecoderFinished");
            stopDecooding();
        }

        @Override
        public boolean onDecodedVideo(int id , long timestamp) {
            DebugLog.e(TAG, "[VideoDecoder] onDecodedVideo, id :" + id + ", timestamp :" + timestamp);

            if(mIsAbort) {
                return false;
            }

            // Read only by the log in onDrawFrame and the SurfaceTexture listener.
            mUpdateFrameIndex = id;
            // A timestamp that is not above the last one becomes the last one + 1. For example,
            // 100 followed by 100 or by 50 gives 101.
            if(mCurrentVideoTimestamp < timestamp) {
                    mCurrentVideoTimestamp = timestamp;
            }
            else {
                mCurrentVideoTimestamp = mCurrentVideoTimestamp+1;
            }

            // From now on readyToRecord returns true.
            mIsAllFrameUpdated = true;

            synchronized (mSync) {
                // Sets the value that frameAvailable waits for mReleasedFrameCount to match; it is
                // taken under mSync so a SurfaceTexture listener cannot change the counts between
                // this store and the check.
                mNeedReleaseFrameCount = id;
                frameAvailable();
            }
            return true;
        }

        @Override
        public boolean onDecodedAudio(int id, ByteBuffer buf, int bufSize, boolean bufEos, long bufPts) {
            if(mIsAbort) {
                return false;
            }
            // The queue index is the input index; startDecoding created one queue per input in
            // that order.
            AudioChunks chunks = mAudioChunks.get(id);
            chunks.addChunk(buf, bufEos, bufPts);
            // When every queue has data, the smallest queue length is mixed. For example, sizes 3
            // and 5 give three passes, leaving 0 and 2.
            int chunkSize = isReadyToMixAudioChunk();
            if(chunkSize > 0) {
                mixAudioChunks(chunkSize);
            } else if(chunks.isFull()) {
                // Another clip's sound has ended: this one is mixed on its own rather than
                // blocking this thread on a full queue.
                mixAudioChunks(chunks.getSize());
            }
            return true;
        }
    };

    public static interface MovieMergeManagerListener {

        public void onRenderedFirstEncodedFrame(Bitmap image, int handle);

        public void onCompletedMergeMovieFile(String videoFileName, String videoFilePath, long fileSize, int videoWidth, int videoHeight);
    }

    public MovieMuxer(Activity activity) {
        Matrix.setIdentityM(mSTMatrix, 0);

        mActivity = activity;
        mMovieEncoder = new MovieEncoder();
        mMovieEncoder.setListener(mMovieEncoderListener);

        mCameraFrame = new GLCameraFrame();
        mGLMovieMergeFrameFilter = new GLMovieMergeFrame();
        mGLMovieMergeOutputFrameFilter = new GLSingleFrame();
    }

    /**
     * The first videoCount entries of videoFileUri are copied, so videoCount must not exceed its
     * length. outputFilePath is both the encoder's output and the name reported to the listener.
     * The thread is started before the encoder because the encoder's error path and later
     * callbacks post to mHandler.
     */
    public void combineMultiRecordingFiles(String outputFilePath, String tmpDir, Uri[] videoFileUri, int videoCount, int yDiv, int xDiv, int inputFrameWidth, int inputFrameHeight, int outputFrameWidth, int outputFrameHeight, int videoOrientation, MovieMergeManagerListener listener) {
        mVideoFileName = outputFilePath;
        mInputFrameWidth = inputFrameWidth;
        mInputFrameHeight = inputFrameHeight;
        mOutputFrameWidth = outputFrameWidth;
        mOutputFrameHeight = outputFrameHeight;
        // For example, a 2 by 2 grid gives 4.
        mScreenLayoutNum = yDiv * xDiv;
        mVideoOrientation = videoOrientation;
        mListener = listener;
        Uri[] tmpMultiFile = new Uri[videoCount];
        for (int i = 0; i < videoCount; i++) {
            tmpMultiFile[i] = videoFileUri[i];
        }
        mVideoFileUri = tmpMultiFile;
        mGLMovieMergeFrameFilter.setMultiFrame(xDiv, yDiv);
        startMuxer();
        startDecoding(outputFilePath, videoOrientation);
    }

    /**
     * Blocks until run() has created the handler, so mHandler is non-null on return. A second call
     * while running returns at once. An interrupt is ignored and the wait goes on.
     */
    public void startMuxer() {
        Log.d(TAG, "MovieMuxer: startMuxer()");

        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureMovieEncoder").start();
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }


    /**
     * Must be called while the EGL context to share with the encoder is current. The bit rate
     * comes from the 720p profile, whatever the output size. Throws a RuntimeException when the
     * output file cannot be written.
     */
    public void startDecoding(String tmpFileName, int videoOrientation) {
        DebugLog.v(TAG, "startDecoding()");

        // Per-merge state is reset here, so a muxer instance can run another merge after the
        // previous thread has quit.
        mReleasedFrameCount = 0;
        mNeedReleaseFrameCount = 0;
        mIsAbort = false;
        mIsFrameUpdated = new boolean[mVideoFileUri.length];
        mIsAllFrameUpdated = false;
        mRenderingCount = 0;
        mCurrentVideoTimestamp = 0;
        mLastRecordingTimestamp = 0;
        mAudioChunks.clear();

        for (int i = 0 ; i < mVideoFileUri.length ; i++) {
            File inputFile = new File(mVideoFileUri[i].getPath());
            // An unreadable input is only logged; the merge still goes on with it.
            if ( !inputFile.canRead()) {
                try {
                    throw new FileNotFoundException("unable to read " + inputFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // One audio queue per input, in input order.
            mAudioChunks.add(new AudioChunks());
        }

        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        int bitRate = camcorderProfile.videoBitRate;

        mMovieEncoder.setRecodingOutputFilePath(tmpFileName, videoOrientation);
        try {
            mMovieEncoder.startRecording(new MovieEncoder.EncoderConfig(mOutputFrameWidth, mOutputFrameHeight, bitRate, EGL14.eglGetCurrentContext()));
        } catch (RuntimeException e) {
            // Nothing will be merged: the muxer thread ends, so a later merge can start.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
            throw e;
        }
    }

    /**
     * mVideoDecoder and mHandler must be set, so this is valid only after decoding has started.
     * STOP is queued before QUIT, and the looper handles messages in order, so handleStopDecoding
     * runs before the thread ends.
     */
    public void stopDecooding() {
        DebugLog.v(TAG, "stopDecoding()");
        mVideoDecoder.stop();

        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_DECODING));
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
    }

    /**
     * The flag is set first, so the decoder callbacks return false, handleStopDecoding skips the
     * audio flush and the finished file is deleted.
     */
    public void abortDecoding() {
        DebugLog.v(TAG, "abortDecoding()");
        mIsAbort = true;
        stopDecooding();
    }

    public boolean isDecoding() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * Returns 0 if any queue is empty, and -1 when the sizes sum to minus the queue count (for
     * example, two queues each reporting -1). Otherwise it returns the smallest positive size;
     * Integer.MAX_VALUE stays if no size is positive and the sum differs.
     */
    private int isReadyToMixAudioChunk() {
        int minSize = Integer.MAX_VALUE;
        int queueEvacCnt = 0;
        for(AudioChunks audioChunk : mAudioChunks) {
            int size = audioChunk.getSize();
            if( size == 0 ) {
                // ★一つでも0の場合はすべて0であることを保証する
                minSize = 0;
                return minSize;
            }
            queueEvacCnt += size;
            if( size > 0 && size < minSize ) {
                minSize = size;
            }
        }
        if( queueEvacCnt == -mAudioChunks.size() ) {
            minSize = -1;
        }
        return minSize;
    }

    /**
     * Each pass asks every queue for one chunk and averages their samples into one buffer, stamped
     * with the largest chunk time. At most 10 passes run per call. The first chunk's length sets
     * the output length, so the other chunks must be at least as long and the length must be even.
     */
    private void mixAudioChunks(int numChunks) {
        ArrayList<byte[]> chanks = new ArrayList<byte[]>();
        if(numChunks > 10) {
            numChunks = 10;
        }
        // One pass per chunk, at most 10.
        while(numChunks-- > 0) {
            chanks.clear();
            long outTimeUs = 0;
            for(AudioChunks ch : mAudioChunks) {
                AudioChunks.AudioChunk chunk = ch.getChunk();
                if(chunk != null && chunk.raw != null) {
                    chanks.add(chunk.raw);
                    if(outTimeUs < chunk.timeUs) { //最大のp p sを設定する
                        outTimeUs = chunk.timeUs;
                    }
                }
            }
            // Thrown when no queue gave a chunk with raw data in this pass.
            if( chanks.size() == 0 ) {
                throw new IllegalStateException("all audio chunk is null!!");
            }

            // MIX ;
            int mixLength = chanks.get(0).length;
            byte[] mixedRaw = new byte[mixLength];
            for(int i = 0; i < mixedRaw.length; i += 2) {
                int mixInt = 0;
                for(int j = 0; j < chanks.size(); j++) {
                    // Little-endian signed 16-bit sample. For example, bytes 0xE8,0x03 give 1000.
                    short s0 = (short) ((chanks.get(j)[i] & 0xff) | ((chanks.get(j)[i+1] & 0xff) << 8));
                    mixInt += s0;
                }
                // Averaging keeps the sum within 16 bits. For example, 1000 and -200 give 800/2 =
                // 400, written back as 0x90,0x01.
                mixInt /= (chanks.size());
                mixedRaw[i]   = (byte)((mixInt) & 0xff);
                // For negative values the masked high byte still holds the sign bits; for example,
                // -2 gives 0xFE then 0xFF.
                mixedRaw[i+1] = (byte)((mixInt & 0xff00) >> 8);
            }

            ByteBuffer mixedBuf = ByteBuffer.allocate(mixedRaw.length);
            mixedBuf.put(mixedRaw);
            // The read window is reset to cover the whole mix, so the encoder reads from the first
            // byte.
            mixedBuf.position(0);
            mixedBuf.limit(mixedRaw.length);

            mMovieEncoder.enqueueAudioBuffer(mixedBuf, outTimeUs);
        }
    }

    /**
     * Logs three buffers side by side as hex rows of 32 bytes, full rows only. src2 and mixed must
     * be at least as long as src1's full rows.
     */
    private void dbg_dump(byte[] src1, byte[] src2, byte[] mixed) {
        Log.d("DUMP", "++++++++++++++++");
        for(int i = 0; i < src1.length/32; i++) {
            StringBuilder builder_src1 = new StringBuilder();
            StringBuilder builder_src2 = new StringBuilder();
            StringBuilder builder_mixed = new StringBuilder();

            builder_src1.append(String.format("src1[%04X:%04X] ", i*32, i*32+31));
            builder_src2.append(String.format("src2[%04X:%04X] ", i*32, i*32+31));
            builder_mixed.append(String.format("mixd[%04X:%04X] ", i*32, i*32+31));

            for(int j = 0; j < 32; j++) {
                builder_src1.append(String.format("%02X ", src1[i*32+j]));
                builder_src2.append(String.format("%02X ", src2[i*32+j]));
                builder_mixed.append(String.format("%02X ", mixed[i*32+j]));
            }

            Log.d("DUMP", builder_src1.toString());
            Log.d("DUMP", builder_src2.toString());
            Log.d("DUMP", builder_mixed.toString());
            Log.d("DUMP", "-------------");
        }
    }

    static int dbg_cnt = 0;
    /**
     * Callers hold mSync. The frame message is posted only when the number of SurfaceTexture
     * updates since the last post equals the value last set from onDecodedVideo's id; both counts
     * then go back to 0. For example, with id 2, the second update posts.
     */
    private void frameAvailable() {
        DebugLog.e(TAG, "[VideoDecoder] frameAvailable, needReleaseCount :" + mNeedReleaseFrameCount + ", releaseCount :" + mReleasedFrameCount);
        if(mReleasedFrameCount == mNeedReleaseFrameCount) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE,
                    (int) (mCurrentVideoTimestamp >> 32), (int) mCurrentVideoTimestamp, null));
            mReleasedFrameCount = 0;
            mNeedReleaseFrameCount = 0;
        }
    }


    public void frameAvailable(SurfaceTexture st) {
    }

    /**
     * Holds the muxer weakly, so queued messages do not keep it alive; if it has been collected,
     * the message is dropped with a warning.
     */
    private static class EncoderHandler extends Handler {
        private WeakReference<MovieMuxer> mWeakDecoder;

        public EncoderHandler(MovieMuxer encoder) {
            mWeakDecoder = new WeakReference<MovieMuxer>(encoder);
        }

        @Override
        public void handleMessage(Message inputMessage) {

            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            MovieMuxer encoder = mWeakDecoder.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_DECODING:
                    encoder.handleStartDecoding();
                    break;
                case MSG_STOP_DECODING:
                    encoder.handleStopDecoding();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // arg2 is masked because an int widens with sign extension. For example,
                    // 0x1_8000_0000 is sent as arg1 1 and arg2 0x80000000, and rebuilt exactly.
                    long timestamp = (((long) inputMessage.arg1) << 32) | (((long) inputMessage.arg2) & 0xffffffffL);
                    encoder.handleFrameAvailable((float[]) obj, timestamp);
                    break;
                case MSG_FRAME_ADVANCE:
                    encoder.handleFrameAdvance();
                    break;
                case MSG_QUIT:
                    // Ends Looper.loop() in run(), which then clears the thread's state.
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private void handleStartDecoding() {
        // mDecoderSurfaces was filled in onReadyDrawContext before this message was posted.
        mVideoDecoder = new MultiVideoDecoder(mVideoFileUri, mDecoderSurfaces, mVideoDecoderCallback);
        // Decodes at the rate the merged movie is encoded at.
        mVideoDecoder.start(TextureVideoEncoderOld.FRAME_RATE);
    }

    private void handleFrameAvailable(float[] transform, long timestampNanos) {
        DebugLog.d(TAG, "handleFrameAvailable tr=" + transform);
        // Only the timestamp reaches the encoder; the transform argument is only logged.
        mMovieEncoder.frameAvailable(timestampNanos);
    }

    private void handleFrameAdvance() {
        mVideoDecoder.advance();
    }

    private void handleStopDecoding() {
        DebugLog.d(TAG, "handleStopDecoding");
        // Sound still queued once decoding has ended is mixed before the encoder stops. Without a
        // video frame the muxer cannot start and its sound track takes nothing more, so the
        // encoder stops at once.
        for(AudioChunks chunks : mAudioChunks) {
            while(!mIsAbort && mIsAllFrameUpdated && chunks.getSize() > 0) {
                mixAudioChunks(chunks.getSize());
            }
        }
        // The queues are rebuilt by startDecoding for the next merge.
        mAudioChunks.clear();
        mMovieEncoder.stopRecording();
    }

    /**
     * Called by MovieEncoder on its GL thread, where the shared EGL context is current for the
     * GLES calls below.
     */
    private MovieEncoder.MovieEncoderListener mMovieEncoderListener = new MovieEncoder.MovieEncoderListener() {
        private int mVideoRecordingCount = 0;
        @Override
        public boolean readyToRecord(long checkRecordingTimestamp) {
            return mIsAllFrameUpdated;
        }

        @Override
        public void onDrawFrame(int width, int height, long videoTimestamp) {
            DebugLog.d(TAG, "[VideoDecoder] onDrawFrame updateTexture:" + mUpdateFrameIndex + ", renderingCount:" + mRenderingCount + ", width =" + width + ", height =" +height);
            // Only the first frame clears the merged framebuffer to white; later frames draw over
            // the earlier content.
            if(mRenderingCount == 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mGLMovieMergeFrameFilter.getOutputFrameBuffer());
                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            }

            for(int i = 0; i < mDecoderSurfaces.length; i++) {
                // Latches each input's newest decoded frame into its external texture before
                // drawing.
                mDecoderSurfaces[i].updateTexImage();
                DebugLog.e(TAG, "[VideoDecoder] update Texture, id :" + i);

                SurfaceTexture videoMovieSurfaceTexture = mDecoderSurfaces[i];
                if (videoMovieSurfaceTexture != null) {
                    videoMovieSurfaceTexture.getTransformMatrix(mSTMatrix);

                    //描画領域をフレームバッファに変更
                    GLES20.glViewport(0, 0, mInputFrameWidth, mInputFrameHeight);
                    mCameraFrame.setOutputSize(mInputFrameWidth, mInputFrameHeight);
                    mCameraFrame.setInputFrameBuffer(mVideoDecodedFrameTextureId[i], mSTMatrix);
                    mCameraFrame.draw();

                    GLFrameBuffer inputFrameBuffer = mCameraFrame.getOutputFrame();

                    // 描画領域をもとに戻す
                    GLES20.glViewport(0, 0, mOutputFrameWidth, mOutputFrameHeight);
                    mGLMovieMergeFrameFilter.setOutputSize(mOutputFrameWidth, mOutputFrameHeight);
                    mGLMovieMergeFrameFilter.setInputFrameBuffer(inputFrameBuffer.getTexture(), i);
                    mGLMovieMergeFrameFilter.draw();
                }
            }

            mRenderingCount++;

            // ここが最終描画
            if(mGLMovieMergeFrameFilter.getOutputFrame().isValid()) {
                mGLMovieMergeOutputFrameFilter.setOutputSize(mGLMovieMergeFrameFilter.getOutputWidth(), mGLMovieMergeFrameFilter.getOutputHeight());
                mGLMovieMergeOutputFrameFilter.setInputFrameBuffer(mGLMovieMergeFrameFilter.getOutputFrame().getTexture());
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, width, height);
                mGLMovieMergeOutputFrameFilter.drawSelf();
            }
        }

        @Override
        public void onStopRecording() {

        }

        @Override
        public void onFrameRecorded(boolean isComplete) {
            DebugLog.d(TAG, "[VideoDecoder] onFrameRecorded");
            // The decoder moves on only after each recorded frame, which keeps decoding paced to
            // encoding.
            mVideoDecoder.advance();
            mVideoRecordingCount++;
        }

        @Override
        public void onRecordingTime(double recordedSec) {

        }

        @Override
        public void onFinishedRecoding(String filePath, long fileSize, int width, int height) {
            DebugLog.v(TAG, "[VideoDecoder] onFinishedRecording, recording count :" + mVideoRecordingCount + ", output filepath = " + filePath);
            // On abort the partial output is deleted and the listener is not called.
            if(mIsAbort) {
                File deleteFile = new File(filePath);
                if(deleteFile.exists()) {
                    deleteFile.delete();
                    Log.d(TAG, "output file deleted. filePath = " + filePath);
                } else {
                    Log.e(TAG, "output file is not exist. filePath = " + filePath);
                }
            } else  if (mListener != null) {
                // Passes the path given to combineMultiRecordingFiles and the path the encoder
                // reports.
                mListener.onCompletedMergeMovieFile(mVideoFileName, filePath, fileSize, width, height);
            }
        }

        @Override
        public void onReadyDrawContext() {
            Log.d(TAG, "onReadyDrawContext");
            mVideoRecordingCount = 0;
            mCameraFrame.init();
            mGLMovieMergeFrameFilter.init();
            mGLMovieMergeOutputFrameFilter.init();

            int surfaceCount = mVideoFileUri.length;
            mVideoDecodedFrameTextureId = new int[surfaceCount];
            mDecoderSurfaces = new SurfaceTexture[surfaceCount];
            for (int i = 0; i < surfaceCount; i++) {
                mVideoDecodedFrameTextureId[i] = GlUtil.createTextureObject();
                mDecoderSurfaces[i] = new SurfaceTexture(mVideoDecodedFrameTextureId[i]);
                // Each listener keeps its input index, which is used only in its log.
                mDecoderSurfaces[i].setOnFrameAvailableListener(new FrameAvailableListenerHolder(i));
            }
            mHandler.sendMessage(mHandler.obtainMessage(MSG_START_DECODING));
        }

        @Override
        public void onFinishDrawContext() {
            DebugLog.v(TAG, "onFinishDrawContext");
            mCameraFrame.destroy();
            mGLMovieMergeFrameFilter.destroy();
            mGLMovieMergeOutputFrameFilter.destroy();

            // After this, mDecoderSurfaces is null until the next onReadyDrawContext.
            if (mDecoderSurfaces != null) {
                for (SurfaceTexture st : mDecoderSurfaces) {
                    if (st != null) {
                        st.release();
                    }
                }
                mDecoderSurfaces = null;
            }
        }
    };

    private class FrameAvailableListenerHolder implements SurfaceTexture.OnFrameAvailableListener {

        final int mId;

        public FrameAvailableListenerHolder(int id) {
            mId = id;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {

            DebugLog.e(TAG, "[VideoDecoder] onFrameAvailable: textureId :" + mId + ", updateId :"+ mUpdateFrameIndex + ", timestamp [" + surfaceTexture.getTimestamp() + "]");
            synchronized (mReadyFence) {
                // Without a running muxer thread there is no handler to post to, so the update is
                // not counted.
                if (!mReady) {
                    Log.e(TAG, "MovieMuxer is not ready!!!!!!");
                    return;
                }
            }

            synchronized (mSync) {
                mReleasedFrameCount++;
                frameAvailable();
            }
        }
    }
    @Override
    public void run() {
        // Establish a Looper for this thread, and define a Handler for it.
        Looper.prepare();
        // The handler is published under mReadyFence before notify, so startMuxer sees it once
        // mReady is true.
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        Looper.loop();

        Log.d(TAG, "Muxer thread exiting");
        // Runs after MSG_QUIT; resetting mRunning lets startMuxer start a new thread.
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            mHandler = null;
        }
    }
}
