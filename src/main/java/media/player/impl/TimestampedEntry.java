package media.player.impl;

public class TimestampedEntry {

	public long getTime() {
		return 0;
	}

	public BoxReader getEntry() {
		return null;
	}

	public TimestampedEntry(ArrayBox arg0, long arg1) {
	}

	public TimestampedEntry(EntryTable arg0, long arg1) {
	}

	public TimestampedEntry(Descriptor2 arg0, long arg1) {
	}

	public TimestampedEntry(BoxReader arg0, long arg1) {
	}
}
