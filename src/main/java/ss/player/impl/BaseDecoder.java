package ss.player.impl;

/**
 * Base of the frame decoders in this package.
 */
public abstract class BaseDecoder {
}
