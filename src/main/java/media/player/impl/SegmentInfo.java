package media.player.impl;

/** A decoded video frame as the decoder hands it out: its planes in one of two buffers. */
public class SegmentInfo {
	private final byte[] data;
	private final int offset;
	private final int length;
	private final byte[] altData;
	private final int altOffset;
	private final int altLength;

	public SegmentInfo(byte[] data, int offset, int length, byte[] altData, int altOffset, int altLength) {
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.altData = altData;
		this.altOffset = altOffset;
		this.altLength = altLength;
	}

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public byte[] getAltData() {
		return altData;
	}

	public int getAltOffset() {
		return altOffset;
	}

	public int getAltLength() {
		return altLength;
	}
}
