package media.player.impl;

/**
 * Reads and writes big-endian bit fields in a byte buffer. Positions are
 * counted from the start offset given to the constructor.
 */
public class BitReader {
	private byte[] buffer;
	private final int start;
	private int bitPos = 0;
	private int limit;

	public BitReader(byte[] buffer) {
		this(buffer, 0);
	}

	public BitReader(byte[] buffer, int offset) {
		this.buffer = buffer;
		this.start = offset;
		this.limit = buffer.length;
	}

	/** A writer with the given initial capacity in bytes. */
	public BitReader(int capacity) {
		this(new byte[Math.max(capacity, 16)], 0);
		limit = 0;
	}

	public int readBits(int n) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			int p = start * 8 + bitPos++;
			int bit = 0;
			if ((p >> 3) < buffer.length)
				bit = (buffer[p >> 3] >> (7 - (p & 7))) & 1;
			value = (value << 1) | bit;
		}
		return value;
	}

	public long readLongBits(int n) {
		long value = 0;
		while (n > 0) {
			int k = Math.min(n, 16);
			value = (value << k) | readBits(k);
			n -= k;
		}
		return value;
	}

	public boolean readBit() {
		return readBits(1) != 0;
	}

	public boolean readFlag() {
		return readBit();
	}

	public boolean readBool() {
		return readBit();
	}

	public int readField() {
		return readBits(2);
	}

	public int readInt() {
		return readBits(32);
	}

	public int readInt(int n) {
		return readBits(n);
	}

	/** Reads the given number of bits into ceil(n/8) bytes. */
	public byte[] readBytes(int bits) {
		byte[] out = new byte[(bits + 7) / 8];
		for (int i = 0; i < out.length; i++) {
			int k = Math.min(8, bits);
			out[i] = (byte) (readBits(k) << (8 - k));
			bits -= k;
		}
		return out;
	}

	public void skipBits(int n) {
		bitPos += n;
	}

	public void skip(int bytes) {
		bitPos += bytes * 8;
	}

	public void skipBytes(int bytes) {
		bitPos += bytes * 8;
	}

	public void byteAlign() {
		bitPos = (bitPos + 7) & ~7;
	}

	public void align() {
		byteAlign();
	}

	public void alignToByte() {
		byteAlign();
	}

	public int bitsLeft() {
		return (limit - start) * 8 - bitPos;
	}

	/** Moves to the next byte-aligned occurrence of the given 32-bit start code. */
	public void nextStartCode(int code) {
		byteAlign();
		while (bitsLeft() >= 32) {
			if (readBits(32) == code) {
				bitPos -= 32;
				return;
			}
			bitPos -= 24;
		}
	}

	/** The offset in the buffer where the positions start. */
	public int getOffset() {
		return start;
	}

	public int getBitPosition() {
		return bitPos;
	}

	public void setBitPosition(int pos) {
		bitPos = pos;
	}

	public int getBytePosition() {
		return bitPos >> 3;
	}

	public int getPosition() {
		return bitPos >> 3;
	}

	public void seek(int bytePos) {
		bitPos = bytePos << 3;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/** Bytes written so far (or readable, for a reader). */
	public int getLength() {
		return Math.max(limit - start, (bitPos + 7) >> 3);
	}

	public void writeBits(int value, int n) {
		for (int i = n - 1; i >= 0; i--) {
			int p = start * 8 + bitPos++;
			if ((p >> 3) >= buffer.length) {
				byte[] b = new byte[buffer.length * 2 + 16];
				System.arraycopy(buffer, 0, b, 0, buffer.length);
				buffer = b;
			}
			int mask = 1 << (7 - (p & 7));
			if (((value >> i) & 1) != 0)
				buffer[p >> 3] |= mask;
			else
				buffer[p >> 3] &= ~mask;
		}
		limit = Math.max(limit, start + ((bitPos + 7) >> 3));
	}

	public void writeLongBits(long value, int n) {
		while (n > 0) {
			int k = Math.min(n, 16);
			n -= k;
			writeBits((int) (value >>> n) & ((1 << k) - 1), k);
		}
	}

	public void writeBit(boolean b) {
		writeBits(b ? 1 : 0, 1);
	}

	public void writeFlag(boolean b) {
		writeBit(b);
	}

	public void writeBool(boolean b) {
		writeBit(b);
	}

	public void writeStartCode(int code) {
		writeBits(1, 24);
		writeBits(code & 0xFF, 8);
	}

	/** Writes a zero bit followed by ones up to the next byte boundary. */
	public void writeStuffingBits() {
		writeBits(0, 1);
		while ((bitPos & 7) != 0)
			writeBits(1, 1);
	}

	/** Pads the last written byte with zero bits. */
	public void flush() {
		while ((bitPos & 7) != 0)
			writeBits(0, 1);
	}

	public String readString(int len) {
		char[] c = new char[len];
		for (int i = 0; i < len; i++)
			c[i] = (char) readBits(8);
		return new String(c);
	}

	public void writeString(String str, int len) {
		for (int i = 0; i < len; i++)
			writeBits(i < str.length() ? str.charAt(i) & 0xFF : 0, 8);
	}
}
