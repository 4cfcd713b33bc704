package media.player.impl;

/** An object descriptor command with the time it is due. */
public class TimestampedEntry {
	private final BoxReader entry;
	private final long time;

	public TimestampedEntry(BoxReader entry, long time) {
		this.entry = entry;
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public BoxReader getEntry() {
		return entry;
	}
}
