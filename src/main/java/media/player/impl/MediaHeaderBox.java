/*
 * Reads a media header's times, timescale, duration and language after the FullBox header,
 * choosing field widths by version.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class MediaHeaderBox extends FullBox {
	private long creationTime = 0L;
	private long modificationTime = 0L;
	private int timescale = 0;
	private long duration = 0L;

	private short language = 0;

	public MediaHeaderBox() throws BoxException {
		super.init(null, "mdhd", null);
	}

	public int getTimescale() {
		return timescale;
	}

	@Override
	public long getDataSize() {
		// Version 0 has four 4-byte fields and two shorts: 16 + 2 + 2 = 20 bytes. Version 1 widens
		// creation, modification and duration to 8 bytes, adding 12 for a total of 32.
		return super.getDataSize()+20+(getVersion() != 0 ? 12 : 0);
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException,
			BoxException {
		long tempSize = super.parse(input, start, size);
		// The length is checked before any field is read.
		if (size - tempSize < 20 + (getVersion() != 0 ? 12 : 0)) {
			throw new IOException();
		}
		// Version 0 stores times as unsigned 32-bit values, version 1 as 64-bit
		if (getVersion() == 0) {
			creationTime = (input.readInt() & 0xFFFFFFFFL);
			modificationTime = (input.readInt() & 0xFFFFFFFFL);
		} else {
			creationTime = input.readLong();
			modificationTime = input.readLong();
		}
		timescale = input.readInt();
		if (getVersion() == 0)
			duration = (input.readInt() & 0xFFFFFFFFL);
		else {
			duration = input.readLong();
		}
		language = input.readShort();
		// The trailing short is read only to move the input forward; its value is dropped.
		input.readShort();
		return tempSize + 20L + (getVersion() != 0 ? 12 : 0);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("MediaHeader ");
		buf.append(super.toString());
		buf.append(" Creation: ").append(creationTime);
		buf.append(" Modification: ").append(modificationTime);
		buf.append(" Timescale: ").append(timescale).append(" Duration: ").append(
				duration).append(" Language: ").append(language);

		return buf.toString();
	}
}
