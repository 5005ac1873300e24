/*
 * Feeds an AudioChunks two chunks, the second flagged true, and checks that getChunk hands them
 * back in the order they were added and returns null once both are taken.
 */
package com.milevex.jimage.media.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;

public class AudioChunksTest {

    /** A sound's chunks are all handed out, the last one too, when it comes flagged as the end. */
    @Test
    public void chunksQueuedUpToTheEndAreHandedOut() {
        AudioChunks chunks = new AudioChunks();
        chunks.addChunk(ByteBuffer.wrap(new byte[] {1, 0}), false, 40000);
        chunks.addChunk(ByteBuffer.wrap(new byte[] {2, 0}), true, 80000);

        assertEquals(40000, chunks.getChunk().timeUs);
        assertEquals(80000, chunks.getChunk().timeUs);
        assertNull(chunks.getChunk());
    }
}
