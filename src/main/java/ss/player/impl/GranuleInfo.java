package ss.player.impl;

/**
 * Channel pair element state of LayerDecoder.
 */
public class GranuleInfo {
}
