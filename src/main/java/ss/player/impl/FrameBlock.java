package ss.player.impl;

/**
 * Output block of one channel of LayerDecoder.
 */
public class FrameBlock {
}
