/*
 * Reads and writes one MPEG-4 user data block through a BitReader. parse requires the 32-bit start
 * code at the next byte boundary; otherwise it rewinds and leaves length at 0, so getSize and
 * write produce nothing.
 */
package media.player.impl;

import java.util.Vector;

public class Mpeg4UserData {

	public Mpeg4UserData(BitReader bitreader) {
		length = 0;
		data = null;
		parse(bitreader);
	}

	public void parse(BitReader bitreader) {
		bitreader.align();
		// 0x000001B2: user data start code
		if (bitreader.readBits(32) != 434) {
			bitreader.skipBits(-32);
			return;
		}

		Vector bytes = new Vector();
		// collect bytes up to the next start code prefix
		do {
			// Each step peeks 24 bits and rewinds. A value of 1 ends the block without consuming
			// the prefix; otherwise one byte is taken.
			if (bitreader.readBits(24) == 1) {
				bitreader.skipBits(-24);
				break;
			}
			bitreader.skipBits(-24);
			bytes.addElement(new Byte((byte) bitreader.readBits(8)));
		} while (true);
		length = bytes.size();
		data = new byte[length];
		for (int j = 0; j < length; j++)
			data[j] = ((Byte) bytes.elementAt(j)).byteValue();

		bytes.removeAllElements();
		bytes = null;
	}

	public void write(BitReader bitreader) {
		if (length > 0) {
			bitreader.align();
			bitreader.writeBits(434, 32);
			for (int i = 0; i < length; i++)
				bitreader.writeBits(data[i], 8);

		}
	}

	public int getSize() {
		if (length > 0)
			return 4 + length;
		else
			return 0;
	}

	private int length = 0;
	private byte data[] = null;
}
