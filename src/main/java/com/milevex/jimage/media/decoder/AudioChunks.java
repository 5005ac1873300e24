/*
 * Buffers up to 50 decoded audio chunks, each a copied byte array with its timestamp, between a
 * producer calling addChunk and a consumer polling getChunk.
 */
package com.milevex.jimage.media.decoder;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class AudioChunks {

	private ArrayBlockingQueue<AudioChunk> chunks = new ArrayBlockingQueue<AudioChunk>(50);
	private boolean eos = false;

	public void addChunk(ByteBuffer buf, boolean eos, long timeUs) {
		// Copies only the bytes between position and limit, which leaves the source buffer's
		// position at its limit.
		byte[] chunk = new byte[buf.remaining()];
		buf.get(chunk);

		try {
			// Blocks while the queue already holds 50 chunks.
			chunks.put(new AudioChunk(timeUs, chunk));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.eos = eos;
	}

	public int getSize() {
		return chunks.size();
	}

	public boolean isFull() {
		return chunks.remainingCapacity() == 0;
	}

	public AudioChunk getChunk() {
		// Chunks queued before the end of stream are still handed out; null once the queue is empty.
		return chunks.poll();
	}

	public class AudioChunk {
		public byte[] raw;
		public long timeUs;

		AudioChunk(long timeUs, byte[] raw) {
			this.raw = raw;
			this.timeUs = timeUs;
		}
	}
}
