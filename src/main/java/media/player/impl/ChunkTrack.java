package media.player.impl;

public class ChunkTrack {
}
