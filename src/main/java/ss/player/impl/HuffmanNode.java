package ss.player.impl;

/**
 * Node of a Huffman code tree of LayerDecoder.
 */
public class HuffmanNode {
}
