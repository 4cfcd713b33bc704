package media.player.impl;

public class PlayerContext extends DecoderConfig {
}
