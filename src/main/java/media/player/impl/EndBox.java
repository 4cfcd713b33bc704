package media.player.impl;

public class EndBox extends BoxReader {
}
