package media.player.impl;

public class ChunkEntry {
}
