package com.milevex.jimage.media.encoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC track from PCM the caller hands in, in the format MediaAudioEncoder records.
 */
public class PcmAudioEncoder extends MediaEncoder {

    public PcmAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        mMediaCodec = MediaAudioEncoder.createAudioCodec();
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    public void enqueueAudioBuffer(ByteBuffer buf, long presentationTimeUs) {
        encode(buf, buf.remaining(), presentationTimeUs);
        requestDrain();
    }
}
