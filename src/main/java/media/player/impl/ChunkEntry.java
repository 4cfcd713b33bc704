package media.player.impl;

public class ChunkEntry {

	public ChunkEntry(long arg0) {
	}
}
