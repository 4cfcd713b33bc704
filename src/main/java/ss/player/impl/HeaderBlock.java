package ss.player.impl;

/**
 * Single channel element state of LayerDecoder.
 */
public class HeaderBlock {
}
