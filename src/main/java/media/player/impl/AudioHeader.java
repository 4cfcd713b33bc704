/*
 * Describes a PCM format as samples per frame, stereo and 16-bit. It can also carry a header byte
 * array, which readHeader copies out in pieces. The offset field tracks progress across calls
 * until the array is used up.
 */
package media.player.impl;

public class AudioHeader {
	private static boolean dumpBytes = false;
	private static boolean traceWrites = false;

	private int offset = 0;
	public byte[] header = null;
	private int samplesPerFrame = 0;
	private boolean stereo = false;
	private boolean sixteenBit = false;
	private String name = null;

	public AudioHeader(int samplesPerFrame, boolean stereo, boolean sixteenBit) {
		name = "Audio";
		this.samplesPerFrame = samplesPerFrame;
		this.stereo = stereo;
		this.sixteenBit = sixteenBit;
		offset = 0;
	}

	/**
	 * Bytes per frame unit: for example, 44100 stereo 16-bit gives 44100 * 2 * 2 = 176400.
	 */
	public int getBlockSize() {
		return samplesPerFrame * (((sixteenBit) ? 2 : 1)) * (stereo ? 2 : 1);
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public boolean isStereo() {
		return stereo;
	}

	/**
	 * A null header counts as exhausted, so a plain AudioHeader yields no header bytes.
	 */
	public boolean isExhausted() {
		if (header == null)
			return true;
		if (offset >= header.length)
			return true;
		return false;
	}

	public boolean isSixteenBit() {
		return sixteenBit;
	}

	/**
	 * Copies at most len bytes from the current offset and returns the count. Returns -1 once
	 * exhausted, so later calls give nothing.
	 */
	public int readHeader(byte vals[], int lbound, int len) {
		if (traceWrites)
			System.out
					.println(hashCode() + " AudioHeader: write() len=" + len);
		if (dumpBytes)
			System.out.println(hashCode() + " AudioHeader: headerLength = "
					+ header.length + " currentOffset = " + offset);

		if (isExhausted())
			return -1;

		int len2 = lbound;
		while (len > 0 && offset < header.length) {
			if (dumpBytes)
				System.out.print(" " + Integer.toHexString(header[offset] & 255));
			vals[lbound++] = header[offset++];
			len--;
		}
		if (dumpBytes)
			System.out.println();
		return lbound - len2;
	}

}
