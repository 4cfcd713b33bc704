package media.player.impl;

public interface DecoderStatus {
}
