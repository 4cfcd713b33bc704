package media.player.impl;

/**
 * An MPEG-4 video object layer header (ISO 14496-2 6.2.3): kept as its bytes,
 * with the fields the player uses read out of it.
 */
public class BitSourceBase {
	private byte[] bytes = new byte[0];
	private boolean shortVideoHeader = true;
	private int resolution = 0;

	/** The layer of a short video header (H.263) stream. */
	public BitSourceBase() {
	}

	/** Reads the layer from its start code to the next start code. */
	public BitSourceBase(BitReader reader) {
		int start = reader.getBytePosition();
		byte[] buf = reader.getBuffer();
		int base = reader.getOffset() + start;
		int end = base + 4;
		while (end + 3 <= buf.length && !(buf[end] == 0 && buf[end + 1] == 0 && buf[end + 2] == 1))
			end++;
		if (end + 3 > buf.length)
			end = buf.length;
		bytes = new byte[end - base];
		System.arraycopy(buf, base, bytes, 0, bytes.length);
		shortVideoHeader = false;
		parse(new BitReader(bytes));
		reader.seek(start + bytes.length);
	}

	private void parse(BitReader b) {
		b.readBits(32); // start code
		b.readBits(1); // random accessible vol
		b.readBits(8); // video object type indication
		int verId = 1;
		if (b.readBit()) {
			verId = b.readBits(4);
			b.readBits(3);
		}
		if (b.readBits(4) == 0xF)
			b.readBits(16); // par width and height
		if (b.readBit()) {
			b.readBits(3); // chroma format, low delay
			if (b.readBit())
				b.readBits(79); // vbv parameters
		}
		int shape = b.readBits(2);
		if (shape == 3 && verId != 1)
			b.readBits(4);
		b.readBits(1); // marker
		resolution = b.readBits(16);
	}

	public boolean isShortVideoHeader() {
		return shortVideoHeader;
	}

	/** vop_time_increment_resolution: ticks per second. */
	public int getResolution() {
		return resolution;
	}

	public int getSize() {
		return bytes.length;
	}

	public BytesValue getPayload() {
		return new BytesValue(bytes);
	}

	public void write(BitReader writer) {
		for (int i = 0; i < bytes.length; i++)
			writer.writeBits(bytes[i] & 0xFF, 8);
	}
}
