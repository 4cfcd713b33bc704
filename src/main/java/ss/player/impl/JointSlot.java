package ss.player.impl;

/**
 * Coupling channel element state of LayerDecoder.
 */
public class JointSlot {
}
