package media.player.impl;

public class DecoderSpecific extends BaseDescriptor {
}
