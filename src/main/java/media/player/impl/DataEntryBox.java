package media.player.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class DataEntryBox extends FullBox {
	/**
	 * Only bit 0 of the flags decides.
	 */
	public boolean isSelfContained() {
		if ((getFlags() & 0x1) == 1)
			return true;
		return false;
	}

	/** Reads the entry's remaining bytes in chunks, so a size the data doesn't hold fails at its end instead of allocating it all first. */
	protected static byte[] readEntry(DataInput input, int remaining) throws IOException {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		// A remaining count of zero or less yields an empty array.
		while (remaining > 0) {
			int count = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, count);
			read.write(chunk, 0, count);
			remaining -= count;
		}
		return read.toByteArray();
	}
}
