package media.player.impl;

public class Mp3FrameDecoder2 extends AacDecoderCore
{

    private ChannelBuffer[] firstBlocks  = null;
    private ChannelBuffer[] secondBlocks = null;

    private int            bitOffset = 0;

    private static final int[] bandLimits2 = { 12, 12, 12, 14, 14, 14, 15, 15, 15, 15, 15, 15 };

    private static HuffmanNode[] huffmanRoots;
    private static final int[]   bandCounts;

    // builds the twelve Huffman roots and then their lookup tables
    private static final void initLookupStrings()
    {
        huffmanRoots[0] = buildHuffmanTree(parseIntTriples(""),
                bandCounts[0]);
        huffmanRoots[1] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[1]);
        huffmanRoots[2] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[2]);
        huffmanRoots[3] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[3]);
        huffmanRoots[4] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[4]);
        huffmanRoots[5] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[5]);
        huffmanRoots[6] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[6]);
        huffmanRoots[7] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[7]);
        huffmanRoots[8] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[8]);
        huffmanRoots[9] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[9]);
        huffmanRoots[10] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[10]);
        huffmanRoots[11] = buildHuffmanTree(parseIntPairs(""),
                bandCounts[11]);

        for (int i = 0; i < 12; i++)
            buildHuffmanTable(i);
    }

}
