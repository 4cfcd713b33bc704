/*
 * Feeds decoded audio as an InputStream to sun.audio.AudioPlayer. play registers the stream, and
 * the player pulls bytes through read. A background thread started by the constructor
 * double-buffers the data. When bufferReady[i] is true, buffer i is waiting to be filled; run
 * fills it and clears the flag. fetchNextBuffer waits for the flag to clear, swaps to that buffer,
 * then sets the flag on the one just used. Output header bytes come before any audio. setListener
 * must be called before open, because updateGain dereferences the listener.
 */
package media.player.impl;

import java.io.IOException;
import java.io.InputStream;

import sun.audio.AudioPlayer;

public class AudioStreamPlayer extends InputStream implements AudioOutput, Runnable {
	private AudioSource source = null;
	private AudioHeader header = null;
	private AudioHeader outputHeader = null;

	private int blockSize = 0;
	private short[] pcmBuffer = null;
	private short[] scratch = null;

	private Resampler converter = null;

	private boolean nativeDecode = false;

	private boolean paused = false;
	private boolean closed = false;
	private boolean muted = false;
	private boolean muteRequested = false;

	private float volume = 0.0f;
	private float gain = 0.0f;

	private Lifecycle listener = null;

	private byte[] readBuffer = null;
	private int readPos = 0;
	private int remaining = 0;

	private byte[][] buffers = null;
	private int[] bufferLens = null;
	private int[] bufferResults = null;
	private boolean[] bufferReady = null;

	private int bufferIndex = 0;
	private long bytesRead = 0;

	private Thread decoder = null;

	public AudioStreamPlayer() {
		muted = false;
		// Starts muted until setMuted(false) is called.
		muteRequested = true;
		volume = 1.0f;
		gain = 1.0f;
		listener = null;

		buffers = new byte[2][];
		bufferLens = new int[2];
		bufferResults = new int[2];
		bufferReady = new boolean[2];
		bufferIndex = 0;

		nativeDecode = PlatformInfo.hasGraphics();

		bufferReady[0] = false;
		bufferReady[1] = false;

		// The thread sleeps in 9 ms steps until open requests the first fill.
		decoder = new Thread(this);
		decoder.start();
	}

	public final boolean isSeekable() {
		return false;
	}

	private final void allocateBuffers(int bufferSize) {
		double len = header.getBlockSize(); // bytes per second

		len *= .02; // 20ms buffer
		// Rounds up to a whole multiple of the source sample count. For example, 176400 * 0.02 =
		// 3528 becomes 4096 when bufferSize is 2048.
		len = Math.ceil(len / bufferSize) * bufferSize;
		blockSize = (int) len;

		pcmBuffer = new short[blockSize];

		if (!nativeDecode) {
			int scratchLen = (int) Math.ceil(blockSize);
			scratch = new short[scratchLen];
		}

		// With the numbers above, ceil(4096 * 16000 / 176400) gives 372 bytes.
		int resampleLen = (int) Math.ceil(len * 2 * 8000 / header.getBlockSize());
		int bufLen = nativeDecode ? blockSize * 2 : resampleLen;

		buffers[0] = new byte[bufLen];
		buffers[1] = new byte[bufLen];
	}

	public final void fetchNextBuffer() {

		// The source is unpaused on every fetch, so pausing only affects read's silence path.
		if (!closed)
			source.setPaused(false); // Play

		// Waits for the decoder thread to finish the other buffer, or for stop.
		while (bufferReady[1 - bufferIndex] && !closed)
			try {
				Thread.sleep(9);
			} catch (InterruptedException intex) {
			}

		if (closed) // We're outta here
			remaining = -1;
		else {
			bufferIndex = 1 - bufferIndex;
			readBuffer = buffers[bufferIndex];
			readPos = bufferLens[bufferIndex];
			remaining = bufferResults[bufferIndex];
			// Asks the decoder thread to refill the buffer that was just drained.
			bufferReady[1 - bufferIndex] = true;
		}
	}

	private final synchronized int decodeFrame() throws IOException {
		int result = source.readSamples(pcmBuffer, 0, pcmBuffer.length);
		if (header.isSixteenBit()) {
			result = result >> 1;
			result = PcmConverter.convert(pcmBuffer, pcmBuffer, result);
		}
		result = converter.resample(pcmBuffer, scratch, result);
		// Writes into the buffer the decoder thread is filling, not the one being read.
		result = PcmConverter.convert(scratch, result, buffers[1 - bufferIndex], 0);
		return result;
	}

	private final synchronized int decodeRaw() throws IOException {
		int result = source.readSamples(pcmBuffer, 0, pcmBuffer.length);
		result = PcmConverter.convert(pcmBuffer, buffers[1 - bufferIndex],
				result);
		return result;
	}

	// Audio implementation
	public void startThread() {
	}
	
	public void setMuted(boolean val) {
		muteRequested = val;
		updateGain();
	}
	
	public final void pause() {
		paused = true;
	}

	@Override
	public final int read()  {
		byte[] toss = new byte[1];
		if (read(toss, 0, 1) < 0)
			return -1;
		// Masks the byte to 0..255 so a value of -1 always means end of stream.
		return toss[0] & 255;
	}

	@Override
	public final int read(byte[] vals, int ibound, int len) {
		if (closed)
			return -1;

		try {
			int orig = ibound;
			// Header bytes are served first. If they fill the request, no audio is read on this
			// call.
			if (!outputHeader.isExhausted()) {
				int written = outputHeader.readHeader(vals, ibound, len);
				ibound += written;
				len -= written;
				if (len == 0)
					return ibound - orig;
			}
			// While paused, read returns silence instead of blocking.
			if (paused)
				return fillSilence(vals, ibound, len);

			int off = ibound - orig;

			if (!nativeDecode)
				source.adjustClock(bytesRead / 8);
			int read = readInto(vals, ibound, len);
			if (read < 0)
				return -1;
			if (!nativeDecode)
				bytesRead += read;
			return read + off;
		} catch (Exception ex) {
		}
		// Any exception ends the stream for this call.
		return -1;
	}

	/**
	 * Copies from the current buffer and fetches the next one whenever remaining reaches 0.
	 * Returns -1 only when no byte was copied.
	 */
	private final int readInto(byte[] vals, int ibound, int len) throws IOException {
		int orig = ibound;

		while (len > 0) {
			if (remaining < 0)
				return -1;
			else if (remaining == 0) { // Out of data in this buffer
				fetchNextBuffer();
				// Didn't get any more
				if (remaining <= 0) {
					if (ibound - orig == 0)
						return -1; // Not one byte read
					return ibound - orig;
				}
			}

			int cycle = Math.min(remaining, len);
			// When muted, silence replaces the data, but readPos still advances, so the position
			// keeps moving.
			if (muted)
				fillSilence(vals, ibound, cycle);
			else
				System.arraycopy(readBuffer, readPos, vals, ibound, cycle);
			len -= cycle;
			ibound += cycle;
			remaining -= cycle;
			readPos += cycle;
		}
		return ibound - orig;
	}

	public final void resume() {
		paused = false;
	}

	public void run() {
		while (!closed) {
			while (!bufferReady[1 - bufferIndex] && !closed)
				try {
					Thread.sleep(9);
				} catch (InterruptedException intex) {
				}

			if (closed)
				break;

			bufferLens[1 - bufferIndex] = 0;
			// Set to -1 first, so a decode that throws reads as end of data in fetchNextBuffer.
			bufferResults[1 - bufferIndex] = -1;
			try {
				bufferResults[1 - bufferIndex] = (nativeDecode) ? decodeRaw()
						: decodeFrame();
			} catch (Exception ex) {
			}
			// Clearing the flag releases fetchNextBuffer, which is waiting on it.
			bufferReady[1 - bufferIndex] = false;
		}
	}

	public final void open(AudioSource source) {
		this.source = source;
		source.setPaused(true);
		header = source.getFormat();
		if (nativeDecode)
			outputHeader = new WavHeader(header.getSamplesPerFrame(), header.isStereo(), header.isSixteenBit());
		else {
			outputHeader = new AudioHeader(header.getSamplesPerFrame(), header.isStereo(), header.isSixteenBit());
			converter = new Resampler(header.getSamplesPerFrame());
		}
		allocateBuffers(source.getSampleCount());
		bufferIndex = 0;
		readBuffer = buffers[bufferIndex];
		readPos = 0;
		remaining = 0;
		// Requests the first fill. The first readInto sees remaining 0 and fetches it.
		bufferReady[1 - bufferIndex] = true;

		updateGain();
	}

	private void applyMute(boolean val) {
		muted = val;
	}

	private void setGain(float val) {
		gain = val;
	}

	public final void setListener(Lifecycle provider) {
		listener = provider;
	}
	
	public final void play() {
		// After stop, the old run loop exits. join waits for it so that two decoder threads never
		// run at once.
		boolean restart = closed;
		if (restart)
			try {
				decoder.join();
			} catch (InterruptedException intex) {
			}
		closed = false;
		paused = false;
		if (restart) {
			decoder = new Thread(this);
			decoder.start();
		}
		AudioPlayer.player.start(this);
	}

	
	public final void stop() {
		// Only sets the flag; run, fetchNextBuffer and read each check it.
		closed = true;
	}
	
	public void updateGain() {
		applyMute(muteRequested || listener.isMuted());
		setGain(volume * listener.getVolume());
	}
	
	private final int fillSilence(byte[] vals, int ibound, int len) {
		// The byte used for silence differs between the two decode modes.
		byte val = (byte)((nativeDecode) ? 0 : 127);

		for (int i = 0; i < len; i++)
			vals[ibound++] = val;
		return len;
	} 
}
