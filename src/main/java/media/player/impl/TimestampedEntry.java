package media.player.impl;

public class TimestampedEntry {

	public long getTime() {
		return 0;
	}

	public BoxReader getEntry() {
		return null;
	}
}
