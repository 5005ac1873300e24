/*
 * Decodes one video and one audio track from each of several media files in parallel, using a
 * MediaExtractor and MediaCodec per track wrapped in the inner Decoder class. start builds the
 * video and audio Decoder lists and launches one thread for each. The video thread renders frames
 * onto the caller's surface textures and, after each onDecodedVideo call that returns true, blocks
 * on mRenderSync until advance or stop wakes it. The audio thread hands each track's decoded
 * buffers to onDecodedAudio in turn. Whichever thread ends last releases every codec in finish
 * and, unless stop was requested, calls onDecoderFinished.
 */
package com.milevex.jimage.media.decoder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.milevex.jimage.utils.DebugLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import junit.framework.Assert;

public class MultiVideoDecoder {

    private static final String TAG = "MultiVideoDecoder";
    private static final boolean VERBOSE = false;
    /**
     * getOutputBuffer(int), used in readSample, exists only from API 21 (Lollipop); older devices
     * index into the output buffer array instead.
     */
    private static final boolean NEW_API_AVAILABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private static final boolean USE_NEW_RENDER_SYNC = true;

    private ArrayList<Decoder> mVideoDecoders;
    private ArrayList<Decoder> mAudioDecoders;

    /**
     * Marker for "no track chosen" in processVideo's updateId.
     */
    private final int INVALID = -1;
    /**
     * Set once by stop and never cleared; every decoding loop, including the codec polling loop in
     * readSample, checks it and exits, and finish then skips onDecoderFinished.
     */
    private boolean mRequestStop = false;

    /**
     * Guards mRequestStop in stop and mReleaseCount in the decoding runnables; finish runs while
     * holding it when called from those runnables.
     */
    final protected Object mSync = new Object();
    /**
     * Monitor for the render handshake: the video loop waits on it after a frame is handed to the
     * callback, and advance and stop notify it.
     */
    final protected Object mRenderSync = new Object();
    /**
     * mIsWaiting is true only while the video thread is blocked in mRenderSync.wait; mIsNeedWait
     * is cleared by an advance that arrives while nobody waits, so the next wait is skipped.
     * Outside start, both are changed only under mRenderSync.
     */
    protected boolean mIsWaiting = false;
    protected boolean mIsNeedWait = true;

    /**
     * Microseconds between frames, used as the matching window in processVideoForBestPerformance;
     * start replaces this default with 1000000 / fps.
     */
    private int mFrameIntervalUs = 66000;

    private Thread mDecodingThread;

    /**
     * Runs audio decoding to the end and then video decoding on the same thread, so the two never
     * overlap, and releases everything with finish afterwards.
     */
    private Runnable doDecoding = new Runnable() {
        @Override
        public void run() {
            if(mAudioDecoders != null) {
                processAudio();
            }
            if(mVideoDecoders != null) {
                processVideo();
            }

            finish();
        }
    };

    /**
     * Classifies a MIME type by its top-level part; Decoder.load uses it to pick the first track
     * of the wanted kind.
     */
    static public enum MediaType {
        VIDEO("video"), AUDIO("audio");

        MediaType(String s) {
            mMimePrefix = s;
        }

        public String getName() {
            return mMimePrefix;
        }

        /**
         * The slash is part of the match, so for AUDIO "audio/mp4a-latm" matches while
         * "audiox/raw" does not. A null mimeType throws NullPointerException.
         */
        public boolean isSameType(String mimeType) {
            return mimeType.startsWith(mMimePrefix+"/");
        }

        String mMimePrefix;
    }

    public static final int AUDIO_DOWN_SAMPLING = 2;
    public static final boolean DECODER_BEST_PERFORMANCE = true;

    /**
     * Number of decoding threads still running; set in start and decremented under mSync by each
     * thread as it ends.
     */
    private int mReleaseCount = 0;

    private CountDownLatch mDecodeFrameLatch;

    /**
     * start() counts every decoding thread in before any of them runs. Whichever thread brings the
     * count back to zero under mSync releases all decoders through finish().
     */
    private Runnable doVideoDecoding = new Runnable() {
        @Override
        public void run() {
            processVideoForBestPerformance();

            synchronized (mSync) {
                mReleaseCount--;
                if(mReleaseCount == 0) {
                    finish();
                }
            }
        }
    };

    /**
     * Same end-of-thread counting as doVideoDecoding, so whichever of the two threads finishes
     * second performs finish.
     */
    private Runnable doAudioDecoding = new Runnable() {
        @Override
        public void run() {
            processAudio();

            synchronized (mSync) {
                mReleaseCount--;
                if(mReleaseCount == 0) {
                    finish();
                }
            }
        }
    };

    /**
     * Holds the wall-clock start time in milliseconds after start, and is turned into elapsed
     * milliseconds by finish.
     */
    private long mDecodingTime;
    private VideoDecoderCallback mCallback;

    private Uri[] mVideoUris;
    private SurfaceTexture[] mSurfaceTextures;

    public interface VideoDecoderCallback {
        /**
         * do render video frame to texture, return false will skip to render
         *
         * @param index     texture index
         * @param timestamp nano seconds
         * @return true if render (stop decoding until advance called), false will skip to render (just continue to decode)
         */
        public boolean onDecodedVideo(int index, long timestamp);

        /**
         * do process audio frame
         *
         * @param index            audio track index
         * @param readBuf          decoded audio data
         * @param bufferSize       size of decoded data in bytes
         * @param end              end of stream flag
         * @param presentationTime presentation time in microseconds
         * @return true releases the output buffer after processing
         */
        public boolean onDecodedAudio(int index, ByteBuffer readBuf, int bufferSize, boolean end, long presentationTime);

        /**
         * Called from finish on the decoding thread that ends last, after every codec is released,
         * and only when stop was not requested.
         */
        public void onDecoderFinished();
    }

    /**
     * @param uris     list of uri for video decoding
     * @param surfaces list of surface texture
     * @param callback for decoding done
     */
    public MultiVideoDecoder(Uri[] uris, SurfaceTexture[] surfaces, VideoDecoderCallback callback) {
        // uris[i] is decoded into surfaces[i], so surfaces needs at least as many entries as uris
        // once start loads the video tracks.
        mVideoUris = uris;
        mSurfaceTextures = surfaces;
        mCallback = callback;
        // A null callback fails here with junit's AssertionFailedError instead of surfacing later
        // on a decoding thread.
        Assert.assertTrue(mCallback != null);
    }

    public void showPerformanceToast(Context context) {
        // mDecodingTime is elapsed milliseconds only once finish has run, e.g. 2500 shows as 2.5
        // seconds; called before that, it shows the start timestamp divided by 1000.
        float sec = mDecodingTime / 1000.0f;

        Toast.makeText(context, "decoding time : " + sec, Toast.LENGTH_SHORT).show();

        DebugLog.e(TAG, "decoding time = " + mDecodingTime);
    }

    /**
     * Treats decoder 0 as the base track: each round reads the next base frame, drops it if it
     * lies less than one frame interval after the last rendered base frame, and otherwise renders
     * it together with a frame from each other track whose time lies within one interval of it.
     * The loop ends when the base track reaches end of stream, when all tracks have, or on stop.
     */
    private void processVideoForBestPerformance() {
        ArrayList<Decoder> decoders = mVideoDecoders;

        if (decoders == null || decoders.isEmpty()) {
            Log.e(TAG, "decoder list empty");
            return;
        }

        long st = System.currentTimeMillis();

        DebugLog.e(TAG, "processVideoForBestPerformance, start, decoder count = " + decoders.size());

        int baseIndex = 0;
        long baseSampleTime;
        long currentSampleTime = 0;
        int threashold = mFrameIntervalUs;

        int numDecoder = decoders.size();
        // In the first round the window checks are off, so the first base frame and the first
        // decoded frame of each other track are rendered whatever their times.
        boolean isProcessingFirst = true;
        boolean isEnd = false;

        while (!mRequestStop) {
            Decoder base = decoders.get(baseIndex);    // get base decoder
            if(base.isEnd()) {
                DebugLog.d(TAG, "base decoder is EOS");
                break;  // if base decoder is EOS, end decoding!
            }

            // readSample first returns any held base frame to the codec unrendered, then blocks
            // until the next decoded frame or end of stream; at end of stream the presentation
            // time stays -1.
            base.readSample(false);
            baseSampleTime = base.getPresentationTime();

            // Example with fps 15 (threshold 66666): after a base frame at 100000 is rendered, one
            // at 133333 is below 166666 and is dropped, while one at 200000 is rendered. A time of
            // -1, as at end of stream, is dropped the same way, and the base end-of-stream check
            // then stops the loop.
            if( (baseSampleTime < 0 || baseSampleTime < (threashold + currentSampleTime)) &&
                    !isProcessingFirst) {
                DebugLog.e(TAG, "skip base sample, base ="+baseSampleTime+", current ="+currentSampleTime);
                base.releaseOutputBuffer(false);
                isProcessingFirst = false;

                // check decoder state
                isEnd = true;

                for (Decoder tmp : decoders) {
                    if(!tmp.isEnd()) {
                        isEnd = false;
                    }
                }

                if(base.isEnd() && isEnd) {
                    break;  // if all decoders are done, end decoding
                }

                continue;
            }

            int trackUpdateCount = 0;

            // base decoder has might frame to process, so process them
            if(base.releaseOutputBuffer(true)) {
                currentSampleTime = baseSampleTime;

                // Each other track first reuses the frame it still holds from an earlier round:
                // with the base at 200000 and a threshold of 66666, a held frame at 150000 is
                // rendered, one at 300000 (at or past base plus threshold) is kept for a later
                // round, and one at 120000 is too old, so the track reads forward.
                for (int i = baseIndex + 1; i < numDecoder; i++) {
                    Decoder track = decoders.get(i);

                    if (track.isEnd()) {
                        continue;   // if decoder is EOS, skip this
                    }

                    long trackTime = track.getPresentationTime();

                    // -1 means the track holds no frame, either because it was already rendered or
                    // released, or because none has been read.
                    if (trackTime != -1) {
                        if (trackTime < (baseSampleTime + threashold)) { // check skip range
                            if (Math.abs(trackTime - baseSampleTime) < threashold) {
                                track.releaseOutputBuffer(true); // current track frame is in range of skip operation
                                trackUpdateCount++;
                                continue;
                            }
                        } else {
                            continue;   // skip
                        }
                    }
                    // Reads forward: frames at or before base minus threshold are discarded, the
                    // first frame within the window is rendered, and a frame past the window stops
                    // the search and stays held for the next round. For instance, after discarding
                    // 120000, a new frame at 160000 is within 66666 of 200000 and is rendered.
                    while(!track.isEnd()) {
                        track.readSample(false);
                        trackTime = track.getPresentationTime();

                        DebugLog.d(TAG, "id("+i+") video: readSample time "+trackTime);

                        if(trackTime != -1) {
                            if(isProcessingFirst) {
                                track.releaseOutputBuffer(true);
                                trackUpdateCount++;
                                break;
                            }
                            else {
                                if (Math.abs(trackTime - baseSampleTime) < threashold) { // check skip range
                                    track.releaseOutputBuffer(true); // current track frame is in range of skip operation
                                    trackUpdateCount++;
                                    break;
                                } else {
                                    if (trackTime <= (baseSampleTime - threashold)) {
                                        track.releaseOutputBuffer(false);
                                        continue;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // ----  frame update
                long timestamp = baseSampleTime * 1000;

                // The index argument here is the number of frames rendered this round: one for the
                // base plus each track counted in trackUpdateCount. The wait below runs only when
                // the callback returns true.
                if(!mRequestStop && mCallback.onDecodedVideo((1 + trackUpdateCount), timestamp)) { // request render video texture!
                    //------------ wait to finish video rendering
                    try {
                        DebugLog.e(TAG, "[MULTI-DECODING] Wait to process decoding ....................");
                        synchronized (mRenderSync) {
                            // Handshake with advance(). If the renderer already called advance()
                            // before this point, mIsNeedWait is false and the wait is skipped, so
                            // an early advance is not lost, nor a stop that came before the wait.
                            // Both flags are reset afterwards so the next frame waits again.
                            if(!mIsWaiting && mIsNeedWait && !mRequestStop) {
                                mIsWaiting = true;
                                mRenderSync.wait();
                            }
                            mIsWaiting = false;
                            mIsNeedWait = true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DebugLog.d(TAG, "[MULTI-DECODING] wake up");
                }
            }
            // From here on the window checks apply, including the base skip test above.
            isProcessingFirst = false;

            // check decoder state
            isEnd = true;

            // isEnd stays true only when every decoder, base included, has reached end of stream.
            for (Decoder tmp : decoders) {
                if(!tmp.isEnd()) {
                    isEnd = false;
                }
            }

            if(base.isEnd() && isEnd) {
                break;  // if all decoders are done, end decoding
            }
        }

        DebugLog.e(TAG, "processVideoForBestPerformance, end :"+(System.currentTimeMillis() - st));
    }

    /**
     * Renders the tracks' frames in presentation-time order: each track keeps one decoded frame
     * held, the track with the smallest time is chosen, and after it is handed on only that track
     * reads its next frame. Frames from all tracks thus interleave on their own surfaces without a
     * common window.
     */
    private void processVideo() {
        long st = System.currentTimeMillis();

        DebugLog.e(TAG, "processVideo, start");
        ArrayList<Decoder> decoders = mVideoDecoders;

        if (decoders == null || decoders.isEmpty()) {
            Log.e(TAG, "decoder list empty");
            return;
        }

        long sampleTime;
        int updateId = -1;    // update video texture id

        boolean processFirst = true;
        long minSTime = Long.MAX_VALUE;

        Decoder decoder;

        while (!mRequestStop) {
            int countTrack = 0;
            // Keeps the track chosen last round, since updateId may be reassigned while scanning.
            int currentUpdateId = updateId;

            for (int i = 0; i < decoders.size(); i++) {
                decoder = decoders.get(i);

                // The first round reads from every track; later rounds refill only the track whose
                // frame was just consumed, while the others keep the frame they hold.
                if (processFirst) {
                    decoder.readSample(false);
                } else if (i == currentUpdateId) {
                    decoder.readSample(false);
                }

                sampleTime = decoder.getPresentationTime();

                DebugLog.d(TAG, "id("+i+") video: readSample time "+sampleTime);

                if (decoder.isEnd()) {  // decoding end, skip id
                    countTrack++;
                    // If the chosen track ended, the choice is cleared so a finished track is not
                    // picked again.
                    if (updateId == i) {    // clear current update id when this track is EOS
                        minSTime = Long.MAX_VALUE;
                        updateId = INVALID;
                    }
                    continue;
                } else if (sampleTime == -1) {   // skip invalid sample
                    continue;
                }

                // Example: held times 100000, 80000 and 120000 choose track 1; if it then reads
                // 150000, the next round chooses track 0 at 100000.
                if (sampleTime < minSTime) {
                    minSTime = sampleTime;
                    updateId = i;
                }
            }

            processFirst = false;

            // check for decoding of all tracks are end
            if (countTrack == decoders.size()) {
                DebugLog.d(TAG, "all decoders finished");
                break;
            }

            // ----  frame update
            if(!mRequestStop &&
                    updateId != INVALID && minSTime > 0) {
                long timestamp = minSTime * 1000;
                decoder = decoders.get(updateId);

                // The index argument here is the track index; a false return discards the frame
                // unrendered and that track reads its next frame in the following round.
                if(mCallback.onDecodedVideo(updateId, timestamp)) {
                    if (decoder.releaseOutputBuffer(true)) {
                        DebugLog.d(TAG, "render texture, index(" + updateId + ") sampleTime(" + minSTime + ")");

                        //------------ wait to finish video rendering
                        try {
                            DebugLog.d(TAG, "[MULTI-DECODING] Wait to process decoding ....................");

                            synchronized (mRenderSync) {
                                if(!mIsWaiting && mIsNeedWait && !mRequestStop) {
                                    mIsWaiting = true;
                                    mRenderSync.wait();
                                }
                                mIsWaiting = false;
                                mIsNeedWait = true;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DebugLog.d(TAG, "[MULTI-DECODING] wake up");
                    }
                }
                else {
                    decoder.releaseOutputBuffer(false);
                }

                // Resetting the minimum makes the next scan compare fresh times rather than the
                // frame just consumed.
                minSTime = Long.MAX_VALUE;
            }
        }

        DebugLog.e(TAG, "processVideo, end :"+(System.currentTimeMillis() - st));
    }

    /**
     * Feeds every audio track round-robin: each round reads one decoded buffer per track and
     * passes it to onDecodedAudio with the track index, its byte count and its microsecond time,
     * until every track has reached end of stream or stop is requested. The ByteBuffer is the
     * codec's own output buffer, positioned on the decoded bytes, and goes back to the codec once
     * released.
     */
    private void processAudio() {
        long st = System.currentTimeMillis();

        DebugLog.e(TAG, "processAudio");
        ArrayList<Decoder> decoders = mAudioDecoders;

        if (decoders == null || decoders.isEmpty()) {
            Log.e(TAG, "decoder list empty");
            return;
        }

        long sampleTime;
        Decoder decoder;

        while (!mRequestStop) {
            int countTrack = 0;

            for (int i = 0; i < decoders.size(); i++) {
                decoder = decoders.get(i);

                // Once a track has ended, readSample returns null for it at once, so the callback
                // is no longer called for that track.
                ByteBuffer readBuf = decoder.readSample(true);
                sampleTime = decoder.getPresentationTime();

                DebugLog.d(TAG, "id("+i+") audio: readSample time "+sampleTime);

                if(readBuf != null && mCallback.onDecodedAudio(i, readBuf, decoder.getOutputBufferSize(), false, sampleTime)) {
                    // When the callback returns false the buffer stays held, and the next
                    // readSample on that track returns it to the codec unrendered.
                    if(!decoder.isEnd()) {
                        decoder.releaseOutputBuffer(false);
                    }
                    else {
                        DebugLog.d(TAG, "audio decoder end, "+i);
                    }
                }

                if(decoder.isEnd()) { // check for decoding of all tracks are end
                    countTrack++;
                }
            }

            // check for decoding of all tracks are end
            if (countTrack == decoders.size()) {
                DebugLog.d(TAG, "all decoders finished");
                break;
            }
        }

        DebugLog.e(TAG, "processAudio, end :"+(System.currentTimeMillis() - st));
    }

    /**
     * start decoding thread
     */
    public void start(int fps) {
        DebugLog.v(TAG, "start()");

        // Example: fps 15 gives 66666 microseconds and fps 30 gives 33333; fps 0 throws
        // ArithmeticException.
        mFrameIntervalUs = 1000000 / fps;

        // Resets the handshake so an advance left over from an earlier run does not let the first
        // frame skip its wait.
        mIsWaiting = false;
        mIsNeedWait = true;

        // loadTracks never returns null, so both threads are started and mReleaseCount becomes 2;
        // it throws IllegalArgumentException when any file lacks a track of the requested type,
        // before any thread starts.
        mVideoDecoders = loadTracks(MediaType.VIDEO);
        mAudioDecoders = loadTracks(MediaType.AUDIO);
        mReleaseCount = (mVideoDecoders != null ? 1 : 0) + (mAudioDecoders != null ? 1 : 0);
        if (mVideoDecoders != null) {
            new Thread(doVideoDecoding).start();
        }
        if (mAudioDecoders != null) {
            new Thread(doAudioDecoding).start();
        }

        // Recorded after the threads start; finish subtracts it to get the decoding time.
        mDecodingTime = System.currentTimeMillis();
    }

    public void stop() {
        DebugLog.v(TAG, "stop()");
        // Only the first call has an effect. A video thread blocked in the render wait is woken
        // below, and readSample's polling loop returns at its next check.
        synchronized (mSync) {
            if(mRequestStop) return;
            mRequestStop = true;
        }

        synchronized (mRenderSync) {
            // If the video thread has not reached the wait yet, the !mRequestStop test in its wait
            // condition keeps it from blocking.
            if(mIsWaiting) {
                mRenderSync.notifyAll();
            }
        }
    }

    public boolean isDecoding() {
        return false;
    }

    /**
     * Builds one Decoder per entry of mVideoUris, in order, with ids 0, 1, 2 matching the array
     * index; for video each decoder renders into a new Surface wrapping the surface texture at the
     * same index, for audio it has no surface.
     */
    private ArrayList<Decoder> loadTracks(MediaType type) {
        ArrayList<Decoder> decoders = new ArrayList<Decoder>();
        int index = 0;
        Surface surface;

        for(Uri uri : mVideoUris) {
            Decoder decoder = new Decoder();

            surface = null;
            if(type == MediaType.VIDEO) {
                surface = new Surface(mSurfaceTextures[index]);
            }

            // A file missing the requested track fails the whole list with
            // IllegalArgumentException.
            if (!decoder.load(uri, type, surface)) {
                throw new IllegalArgumentException("invalid state of media track");
            }

            DebugLog.d(TAG, type.getName()+", decoder load = " + uri.getPath());
            decoder.setId(index);
            decoders.add(decoder);
            index++;
        }

        return decoders;
    }

    /**
     * Pairs a MediaExtractor with a MediaCodec for one track of one file and hands out decoded
     * frames one at a time: readSample makes one output buffer the held frame, and
     * releaseOutputBuffer renders or drops it. The held frame is tracked by mOutIndex and
     * mPresentationTime, both -1 when nothing is held.
     */
    class Decoder {
        /**
         * Timeout for each dequeue call, in microseconds (0.2 seconds).
         */
        private final int TIMEOUT_USEC = 200000;

        private MediaCodec mDecoder;
        private MediaExtractor mExtractor;
        private int mTrackIndex;
        private long mSampleCount = 0;
        private MediaType mMediaType;
        private long mPresentationTime = -1;

        private int mOutIndex = -1;
        private boolean mIsEOS = false;
        private int mOutputBufferSize = 0;

        private int mId;

        /**
         * True until the extractor runs out and end of stream has been queued; after that only
         * output is drained.
         */
        private boolean mIsInput = true;
        private Surface mSurface;

        public Decoder() {
            mExtractor = new MediaExtractor();
        }

        /**
         * Must follow a successful load, since it stops and releases the codec created there; the
         * Surface made by loadTracks is released here too.
         */
        public void release() {
            mDecoder.stop();
            mDecoder.release();

            mExtractor.release();
            if (mSurface != null) {
                mSurface.release();
            }
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            mId = id;
        }

        /**
         * Opens the file by the URI's path component, selects the first track whose MIME type
         * matches type, creates a decoder for that MIME type, configures it with the track format
         * and surface, then starts it. Returns false when the file cannot be opened, no matching
         * track is found, or the codec cannot be created.
         */
        public boolean load(Uri path, MediaType type, Surface surface) {
            boolean result = false;

            mMediaType = type;
            mSurface = surface;
            mSampleCount = 0;
            mOutIndex = -1;
            mPresentationTime = -1;

            try {
                mExtractor.setDataSource(path.getPath());
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }

            final int numTracks = mExtractor.getTrackCount();
            DebugLog.d(TAG, "num tracks = " + numTracks);
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // A track without a MIME type ends the search, so matching tracks after it are not
                // considered.
                if (mime == null || mime.isEmpty() || format == null) {
                    break;
                }
                if (type.isSameType(mime)) {
                    mTrackIndex = i;
                    mExtractor.selectTrack(mTrackIndex);

                    // create decoder
                    try {
                        mDecoder = MediaCodec.createDecoderByType(mime);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return result;
                    }

                    // set output surface, null means audio decoding
                    mDecoder.configure(format, surface, null, 0);

                    // start decoder
                    mDecoder.start();

                    result = true;
                    break;
                }
            }

            return result;
        }

        public boolean isEnd() {
            return mIsEOS;
        }

        public long getPresentationTime() {
            return mPresentationTime;
        }

        public int getOutputBufferSize() {
            return mOutputBufferSize;
        }

        /**
         * Returns true only when a frame was held; afterwards getPresentationTime returns -1 until
         * the next readSample, which callers use to tell that the frame has been consumed.
         */
        public boolean releaseOutputBuffer(boolean isRender) {
            DebugLog.e(TAG, "releaseOutputBuffer, id :"+mId+", render :"+isRender);
            boolean isSuccess = false;

            if(mOutIndex != -1) {
                mDecoder.releaseOutputBuffer(mOutIndex, isRender);
                isSuccess = true;

                mOutIndex = -1;
                mPresentationTime = -1;
            }
            else {
                Log.e(TAG, "failed to renderTexture, invalid out index");
            }

            return isSuccess;
        }

        public ByteBuffer readSample(boolean needOutputBuffer) {
            return readSample(needOutputBuffer, 0);
        }

        /**
         * Runs the codec until it yields a usable frame: each pass queues one extractor sample
         * while input remains, then waits up to TIMEOUT_USEC for output. Output with a positive
         * time and size is counted; the first skipCount such frames are dropped and the next
         * becomes the held frame, e.g. skipCount 2 drops two frames and holds the third. Returns
         * that frame's buffer when needOutputBuffer is set, and null when nothing was read.
         */
        public ByteBuffer readSample(final boolean needOutputBuffer, int skipCount) {
            int skipRemain = skipCount;
            ByteBuffer outputBuffer = null;

            DebugLog.d(TAG, mMediaType.getName()+", id :"+mId+", readSample, needOutputBuffer = "+needOutputBuffer);

            // nothing to read once the output reached EOS
            if(!isEnd()) {
                // a frame still held from the last read goes back to the codec unrendered
                if (mOutIndex != -1) {
                    mDecoder.releaseOutputBuffer(mOutIndex, false);
                }
                mOutIndex = -1;
                mPresentationTime = -1;
                mOutputBufferSize = 0;

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                // Fetched once per call; the indices from dequeueInputBuffer refer to this array.
                ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
                while (!mRequestStop)   {
                    if(mIsInput) {
                        final int readBufIndex = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (readBufIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[readBufIndex];

                            int sampleSize = mExtractor.readSampleData(buffer, 0);

                            // Once a read yields no data, end of stream is queued and mIsInput stops
                            // further input. Output is still drained until it carries its own
                            // end-of-stream flag.
                            if (sampleSize > 0) {
                                mDecoder.queueInputBuffer(readBufIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                                mExtractor.advance();
                            } else {
                                // enqueue EOS
                                DebugLog.e(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM, "+mId);
                                mDecoder.queueInputBuffer(readBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                mIsInput = false;
                            }
                        }
                    }
                    final int decoderStatus = mDecoder.dequeueOutputBuffer(info, TIMEOUT_USEC);

                    switch (decoderStatus) {
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            Log.d(TAG, "INFO_TRY_AGAIN_LATER, "+mId);
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + mDecoder.getOutputFormat());
                            break;
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            // The old-API path fetches the output array again for each frame, so
                            // the returned array need not be kept.
                            mDecoder.getOutputBuffers();
                            break;
                        default: {
                            if (decoderStatus < 0) {
                                Log.e(TAG, "error, invalid outIndex is "+decoderStatus);
                            }
                            else {
                                // Output with zero size or a non-positive time, such as an empty
                                // end-of-stream buffer, goes straight back to the codec and does
                                // not count as a frame.
                                if (info.presentationTimeUs > 0 && info.size > 0) {
                                    mSampleCount++;

                                    DebugLog.d(TAG, "outIndex:"+decoderStatus+", isInput:"+mIsInput+", skip remain :"+skipRemain+
                                            ", info.size("+info.size+"), info.pTime("+info.presentationTimeUs+")");

                                    boolean isSkip = false;

                                    if(skipRemain > 0) {
                                        isSkip = true;
                                    }

                                    skipRemain--;
                                    if(!isSkip) {
                                        mPresentationTime = info.presentationTimeUs;
                                        mOutIndex = decoderStatus;

                                        if (needOutputBuffer) {
                                            if(NEW_API_AVAILABLE) {
                                                outputBuffer = mDecoder.getOutputBuffer(decoderStatus);
                                            }
                                            else {
                                                final ByteBuffer[] decoderOutputBuffers = mDecoder.getOutputBuffers();
                                                outputBuffer = decoderOutputBuffers[decoderStatus];
                                            }
                                            // When present, the buffer is narrowed to offset
                                            // through offset + size, the decoded bytes; the casts
                                            // bind position and limit to Buffer's own methods.
                                            if(outputBuffer == null) {
                                                Log.e(TAG, "decoder output buffer is null");
                                            }
                                            else {
                                                ((Buffer) outputBuffer).position(info.offset);
                                                ((Buffer) outputBuffer).limit(info.offset+info.size);
                                                mOutputBufferSize = info.size;
                                            }
                                        }
                                    }
                                    else {
                                        DebugLog.e(TAG, "skip frame, releaseOutputBuffer, render = false");
                                        mDecoder.releaseOutputBuffer(decoderStatus, false);
                                    }
                                } else {
                                    DebugLog.e(TAG, "outIndex("+decoderStatus+") isInput("+mIsInput+") info.size("+info.size+"), info.pTime("+info.presentationTimeUs+")");
                                    mDecoder.releaseOutputBuffer(decoderStatus, false);
                                }
                            }
                            break;
                        }
                    }

                    // All decoded frames have been rendered, we can stop playing now
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // End of stream clears the held frame, so isEnd turns true and
                        // getPresentationTime returns -1 from now on.
                        DebugLog.e(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM, "+mId);
                        mIsEOS = true;
                        mPresentationTime  = -1;
                        mOutIndex = -1;
                        return outputBuffer;
                    }

                    // found decoded buffer that synchronized, return.
                    if (mPresentationTime >= 0 && mOutIndex >= 0) {
                        // Stops polling as soon as a frame is held; otherwise the loop keeps
                        // feeding and draining.
                        break;
                    }
                }
            }

            return outputBuffer;
        }
    }

    /**
     * -----------  Sync logics
     */
    public void advance() {
        // Called by the renderer after a frame is shown: wakes the waiting video thread or, if
        // that thread has not reached the wait yet, clears mIsNeedWait so it does not wait for
        // that frame.
        synchronized (mRenderSync) {
            if(mIsWaiting) {
                mRenderSync.notifyAll();
            }
            else {
                Log.e(TAG, "mRenderSync is not waiting. check the last rendering request");
                mIsNeedWait = false;
            }
        }
    }

    private void finish() {
        // Runs from whichever decoding thread ends last and turns the start timestamp into elapsed
        // milliseconds.
        mDecodingTime = System.currentTimeMillis() - mDecodingTime;

        if(mVideoDecoders != null) {
            for(Decoder decoder : mVideoDecoders) {
                decoder.release();
            }
            // Clearing the lists leaves nothing for a later finish to release again.
            mVideoDecoders = null;
        }
        if(mAudioDecoders != null) {
            for(Decoder decoder : mAudioDecoders) {
                decoder.release();
            }
            mAudioDecoders = null;
        }

        // After stop, onDecoderFinished is not called.
        if(!mRequestStop) {
            mCallback.onDecoderFinished();
        }
    }
}
