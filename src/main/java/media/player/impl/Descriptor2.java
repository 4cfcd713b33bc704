package media.player.impl;

public class Descriptor2 extends BoxReader {
}
