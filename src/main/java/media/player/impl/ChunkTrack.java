package media.player.impl;

public class ChunkTrack {

	public ChunkTrack(ObjectDescriptor arg0, PlayerContext arg1, Timeline arg2, ChunkQueue arg3) {
	}
}
