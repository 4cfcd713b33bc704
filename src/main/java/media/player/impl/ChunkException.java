package media.player.impl;

public class ChunkException extends DescriptorParseException {
}
