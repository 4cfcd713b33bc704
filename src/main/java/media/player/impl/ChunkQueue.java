package media.player.impl;

public class ChunkQueue {
}
