/*
 * Box that keeps its whole payload as an uninterpreted byte array. getDataSize adds the array
 * length to the base size, and toString appends it as "(length=n)".
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class RawDataBox extends Box {
	public RawDataBox() {
		data = null;
	}

	public String describeLength() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(" (length=");
		stringbuffer.append(data.length);
		stringbuffer.append(")");
		return stringbuffer.toString();
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + getDataLength();
	}

	public long getDataLength() {
		return (long) data.length;
	}

	@Override
	public long parse(DataInput datainput, long l, long l1)
			throws IOException, BoxException {
		// The full declared payload length l1 is read in one readFully after a cast to int. data
		// stays null until parse or readData runs, and the length methods need it set.
		long l2 = readData(datainput, (int) l1);
		if (l1 < l2)
			throw new IOException();
		else
			return l2;
	}

	public int readData(DataInput datainput, int i) throws IOException,
			BoxException {
		data = new byte[i];
		datainput.readFully(data);
		return i;
	}

	@Override
	public String toString() {
		return (new StringBuilder(String.valueOf(super.toString())))
				.append(describeLength()).toString();
	}

	private byte data[];
}
