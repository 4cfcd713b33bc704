package media.player.impl;

/**
 * Node of a Huffman code tree; leaves hold the decoded value, inner nodes -1.
 */
public class HuffmanNode {
	public HuffmanNode[] children = new HuffmanNode[2];
	public int value = -1;
	public int codeLength = 0;
}
