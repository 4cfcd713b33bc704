package media.player.impl;

public class StreamHandle {
}
