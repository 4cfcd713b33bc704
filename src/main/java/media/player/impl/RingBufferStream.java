package media.player.impl;

import java.io.IOException;
import java.util.Vector;

/**
 * Queue of coded frames of one elementary stream: a Channel writes the
 * frames, a decoder takes them.
 */
public class RingBufferStream implements AudioSink {
	private static final int CAPACITY = 64;

	private final Vector blocks = new Vector();
	private final int trackId;
	private boolean ended = false;
	private boolean closed = false;
	private long startTime = 0;

	public RingBufferStream(int trackId) {
		this.trackId = trackId;
	}

	public int getTrackId() {
		return trackId;
	}

	/** @return frames waiting, or -1 once the stream has ended and is empty */
	public synchronized int blockCount() {
		if (blocks.isEmpty() && (ended || closed))
			return -1;
		return blocks.size();
	}

	/** The next frame without taking it, or null if none waits. */
	public synchronized AudioFrame nextBlock() {
		return blocks.isEmpty() ? null : (AudioFrame) blocks.firstElement();
	}

	/** Takes the next frame, waiting for one; null at the end of the stream. */
	public synchronized AudioFrame takeBlock() throws IOException {
		while (blocks.isEmpty() && !ended && !closed) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (closed)
			throw new IOException("stream closed");
		if (blocks.isEmpty())
			return null;
		AudioFrame frame = (AudioFrame) blocks.firstElement();
		blocks.removeElementAt(0);
		notifyAll();
		return frame;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long time) {
		startTime = time;
	}

	public void write(byte[] data, int offset, int length, long timestamp, boolean keyFrame) {
		write(data, offset, length, timestamp, keyFrame, timestamp);
	}

	/** Queues a copy of the frame, waiting while the queue is full. */
	public synchronized void write(byte[] data, int offset, int length, long timestamp, boolean keyFrame, long decodeTime) {
		while (blocks.size() >= CAPACITY && !closed) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (closed)
			return;
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		AudioFrame frame = new AudioFrame(copy, length, timestamp, 0, keyFrame);
		frame.decodeTime = decodeTime;
		frame.channel = trackId;
		blocks.addElement(frame);
		notifyAll();
	}

	public synchronized void endOfStream() {
		ended = true;
		notifyAll();
	}

	/** Drops waiting frames and releases both ends. */
	public synchronized void abort() {
		closed = true;
		blocks.removeAllElements();
		notifyAll();
	}

	public void close() {
		abort();
	}
}
