package media.player.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the little-endian fields of a RIFF (AVI) file. */
public class RiffInput {
	private final DataInputStream in;

	public RiffInput(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/** A four-character code or other ASCII text of the given length. */
	public String readString(int length) throws IOException {
		byte[] b = new byte[length];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	/** An unsigned little-endian number of the given number of bytes (up to 4). */
	public int readNumber(int bytes) throws IOException {
		int value = 0;
		for (int i = 0; i < bytes; i++)
			value |= in.readUnsignedByte() << (8 * i);
		return value;
	}

	public int readInt() throws IOException {
		return readNumber(4);
	}

	public void readFully(byte[] buffer, int offset, int length) throws IOException {
		in.readFully(buffer, offset, length);
	}

	/** Skips the given number of bits (whole bytes). */
	public void skipBits(int bits) throws IOException {
		int bytes = bits / 8;
		while (bytes > 0) {
			int n = in.skipBytes(bytes);
			if (n <= 0) {
				in.readByte();
				n = 1;
			}
			bytes -= n;
		}
	}
}
