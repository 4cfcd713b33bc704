package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/** Track header box ("tkhd"): track id and duration in the movie's timescale. */
public class TrackHeaderBox extends FullBox {
	private long creationTime = 0;
	private long modificationTime = 0;
	private int trackId = 0;
	private long duration = 0;
	private int volume = 0;
	private int width = 0;
	private int height = 0;

	public TrackHeaderBox() throws BoxException {
		super.init(null, "tkhd", null);
	}

	public int getTrackId() {
		return trackId;
	}

	public long getDuration() {
		return duration;
	}

	public boolean isEnabled() {
		return (getFlags() & 1) != 0;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + 80 + (getVersion() != 0 ? 12 : 0);
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException, BoxException {
		long read = super.parse(input, start, size);
		int body = 80 + (getVersion() != 0 ? 12 : 0);
		if (size - read < body)
			throw new IOException();
		if (getVersion() == 0) {
			creationTime = input.readInt() & 0xFFFFFFFFL;
			modificationTime = input.readInt() & 0xFFFFFFFFL;
			trackId = input.readInt();
			input.readInt(); // reserved
			duration = input.readInt() & 0xFFFFFFFFL;
		} else {
			creationTime = input.readLong();
			modificationTime = input.readLong();
			trackId = input.readInt();
			input.readInt(); // reserved
			duration = input.readLong();
		}
		input.readInt(); // reserved
		input.readInt();
		input.readShort(); // layer
		input.readShort(); // alternate group
		volume = input.readShort();
		input.readShort(); // reserved
		for (int i = 0; i < 9; i++)
			input.readInt(); // matrix
		width = input.readInt() >>> 16;
		height = input.readInt() >>> 16;
		return read + body;
	}

	@Override
	public String toString() {
		return "TrackHeader id " + trackId + " duration " + duration + " " + super.toString();
	}
}
