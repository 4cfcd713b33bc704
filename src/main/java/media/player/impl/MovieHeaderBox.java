/*
 * Reads a movie header's times, timescale and duration after the FullBox header. It then skips a
 * fixed block of 4-byte fields and keeps the next track id, with field widths chosen by version.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class MovieHeaderBox extends FullBox {
	private long creationTime = 0L;
	private long modificationTime = 0L;
	private int timescale = 0;
	private long duration = 0L;

	/**
	 * Only this table's length, 19, is used: parse reads that many ints and discards them, and the
	 * values here are never compared.
	 */
	private static final int[] unityMatrix = { 65536, 16777216, 0, 0, 65536,
			0, 0, 0, 65536, 0, 0, 0, 1073741824, 0, 0, 0, 0, 0, 0 };
	private int nextTrackId = 0;

	public MovieHeaderBox() throws BoxException {
		super.init(null, "mvhd", null);
	}

	public long getDuration() {
		return duration;
	}

	public int getTimescale() {
		return timescale;
	}

	@Override
	public long getDataSize() {
		// Version 0 has four 4-byte fields (16 bytes), 19 skipped ints (76) and the next track id
		// (4), for 96 bytes. Version 1 widens three of the fields from 4 to 8 bytes, giving 108.
		return super.getDataSize()+96+(getVersion() != 0 ? 12 : 0);
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException,
			BoxException {
		long tempSize = super.parse(input, start, size);
		// The length is checked before anything is read.
		if (size - tempSize < 96 + (getVersion() != 0 ? 12 : 0)) {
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
		// Skip the fixed fields up to the next track id
		for (int i = 0; i < unityMatrix.length; i++) {
			input.readInt();
		}
		nextTrackId = input.readInt();
		return tempSize + 96L + (getVersion() != 0 ? 12 : 0);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("MovieHeader ");
		s.append(super.toString());
		s.append(" Creation: ").append(creationTime);
		s.append(" Modification: ").append(modificationTime);
		s.append(" Timescale: ").append(timescale).append(" Duration: ").append(
				duration).append(" NextTrackID: ").append(nextTrackId);

		return s.toString();
	}
}
