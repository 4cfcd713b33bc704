package media.player.impl;

public interface Decoder {
}
