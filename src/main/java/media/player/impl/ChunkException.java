package media.player.impl;

public class ChunkException extends ParseException2 {
}
