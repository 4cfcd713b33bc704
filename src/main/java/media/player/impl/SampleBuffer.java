package media.player.impl;

public class SampleBuffer implements Channel {
}
