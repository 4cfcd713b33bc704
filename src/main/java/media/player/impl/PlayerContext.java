package media.player.impl;

/** The presentation whose object descriptor stream a RequestDispatcher reads: it makes the buffers of the streams the descriptors name. */
public abstract class PlayerContext extends DecoderConfig {
}
