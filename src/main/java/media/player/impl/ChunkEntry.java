package media.player.impl;

/** A chunk of media data: its offset in the file. */
public class ChunkEntry {
	private final long offset;

	public ChunkEntry(long offset) {
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}
}
