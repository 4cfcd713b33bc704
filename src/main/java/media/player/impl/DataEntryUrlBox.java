/*
 * Reads a URL data entry: after the FullBox header, every remaining byte of the box becomes the
 * location, which is then emptied when the flags equal exactly 1.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class DataEntryUrlBox extends DataEntryBox {
	private byte[] location = null;

	public DataEntryUrlBox() throws BoxException {
		super.init(null, "url ", null);
	}

	/**
	 * Hands out a copy so callers can't change the stored bytes; location is null until parse has
	 * run.
	 */
	public byte[] getLocation() {
		byte[] result = new byte[location.length];
		System.arraycopy(location, 0, result, 0, location.length);
		return result;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize()+location.length;
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException,
			BoxException {
		long tempSize = super.parse(input, start, size);
		// readEntry needs the remaining byte count to fit in an int, so larger counts raise
		// BoxException.
		if (size - tempSize < 0) {
			throw new IOException();
		}
		if (size - tempSize > 2147483647) {
			throw new BoxException();
		}
		location = readEntry(input, (int) (size - tempSize));
		// A self-contained entry carries no location
		if (super.getFlags() == 1) {
			location = new byte[0];
		}
		return size;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		if (super.getFlags() == 1) {
			s.append("DataEntryUrl ").append(super.toString());
		} else {
			s.append("DataEntryUrl ").append(super.toString()).append(" Entry: ").append(
					Box.decodeType(location));
		}
		return s.toString();
	}
}
