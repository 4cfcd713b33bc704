/*
 * Reads a URN data entry whose remaining bytes hold a name and a location split at the first zero
 * byte, with that zero kept at the end of the name.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class DataEntryUrnBox extends DataEntryBox {
	private byte[] name = null;
	private byte[] location = null;

	public DataEntryUrnBox() throws BoxException {
		super.init(null, "urn ", null);
	}

	public byte[] getLocation() {
		byte[] result = new byte[location.length];
		System.arraycopy(location, 0, result, 0, location.length);
		return result;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize()+name.length+location.length;
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException,
			BoxException {
		long tempSize = super.parse(input, start, size);
		if (size - tempSize < 0) {
			throw new IOException();
		}
		if (size - tempSize > 2147483647) {
			throw new BoxException();
		}
		byte[] tempBuf = readEntry(input, (int) (size - tempSize));
		// Name and location are separated by a null byte
		int offset = 0;
		// offset stops at the first zero byte. For "ab\0cd\0", offset is 2, so name is "ab\0" and
		// location is "cd\0". For "ab\0", offset 2 equals length-1, so name takes the whole buffer
		// and location becomes a single zero byte.
		while ((offset < tempBuf.length) && (tempBuf[offset] != 0)) {
			offset++;
		}
		if (tempBuf.length - 1 == offset) {
			name = tempBuf;
			location = new byte[1];
			location[0] = 0;
		} else {
			name = new byte[offset + 1];
			System.arraycopy(tempBuf, 0, name, 0, offset + 1);
			location = new byte[tempBuf.length - offset - 1];
			System.arraycopy(tempBuf, offset + 1, location, 0, tempBuf.length - offset - 1);
		}

		// This equals size after the checks above, since readEntry returns exactly the bytes it
		// was asked for.
		return tempSize + tempBuf.length;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("DataEntryUrn ").append(super.toString()).append(" Name: ").append(
				new String(name)).append(" Location: ").append(new String(location));
		return s.toString();
	}
}
