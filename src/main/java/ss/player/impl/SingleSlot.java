package ss.player.impl;

/**
 * Low frequency effects element state of LayerDecoder.
 */
public class SingleSlot {
}
