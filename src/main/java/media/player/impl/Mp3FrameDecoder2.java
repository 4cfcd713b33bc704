package media.player.impl;

/**
 * Decodes compressed audio frames into 16-bit PCM samples.
 */
public class Mp3FrameDecoder2 extends AacDecoderCore {

    private DecoderChannel[] primaryChannels = null;
    private DecoderChannel[] secondaryChannels = null;

    private static float[][][] windowLeft = new float[2][2][2048];
    private static float[][][] windowRight = new float[2][2][2048];
    private static float[][][] overlapBuffer = new float[2][2][2048];

    private static float[][][] shortWindow = new float[2][2][256];
    private static float[][] shortOverlap = new float[2][256];

    private static final int[] blockTypeMap = new int[12];
    static {
        blockTypeMap[0] = -1;
        blockTypeMap[3] = 1;
        blockTypeMap[4] = 1;
        blockTypeMap[7] = 1;
        blockTypeMap[8] = 1;
        blockTypeMap[9] = 1;
        blockTypeMap[10] = 1;
        blockTypeMap[11] = 1;
    }

    private static float[][] cosTable = new float[12][2048];

    private static HuffmanNode[] huffmanRoots = new HuffmanNode[12];

    private static int[][] huffmanValues = new int[12][256];
    private static int[][] huffmanLengths = new int[12][256];

    private static HuffmanNode[][] huffNodes = new HuffmanNode[12][256];

    private static int[][] huffmanValuesA = new int[4][81];
    private static int[][] huffmanValuesB = new int[4][81];
    private static int[][] huffmanValuesC = new int[4][81];
    private static int[][] huffmanValuesD = new int[4][81];
    private static int[][] huffmanValuesE = new int[7][17 * 17];
    private static int[][] huffmanValuesF = new int[7][17 * 17];

    // Last valid index of each packed table, taken from the packed string lengths
    private static final int[] tableLastIndex;

    private static final int[] bandWidthLong = {};
    private static final int[] bandWidthShort = {};

    private static int[] huffTableZeroA = null;
    private static int[] huffTableZeroB = null;
    private static int[] huffTableOneA = null;
    private static int[] huffTableOneB = null;
    private static int[] huffTableTwoA = null;
    private static int[] huffTableTwoB = null;
    private static int[] huffTableThreeA = null;
    private static int[] huffTableFiveA = null;
    private static int[] huffTableFiveB = null;
    private static int[] huffTableSevenA = null;
    private static int[] huffTableSevenB = null;
    private static int[] huffTableElevenA = null;
    private static int[] huffTableElevenB = null;

    private static float[][] powerTable = new float[4][256];

    private static final String[] labels = new String[]{"", "", "",
            "", "", "", "", ""};

    // 2^(1/8), 2^(1/4), 2^(1/2) and 2
    private static final double[] gainBase = {1.090507, 1.189207, 1.414213, 2.0};

    private static float[] magnitudeTable = new float[4 * 2048];

    private static float[] gainTable = new float[256];

    private static float[][] imdctWindow = new float[2][16];

    private static int[][] huffmanIndex = null;

    private static boolean initialized = false;

    static {
        tableLastIndex = new int[12];
        tableLastIndex[0] = ""
                .length() / 3 - 1;
        tableLastIndex[1] = ""
                .length() / 2 - 1;
        tableLastIndex[2] = ""
                .length() / 2 - 1;
        tableLastIndex[3] = ""
                .length() / 2 - 1;
        tableLastIndex[4] = ""
                .length() / 2 - 1;
        tableLastIndex[5] = ""
                .length() / 2 - 1;
        tableLastIndex[6] = ""
                .length() / 2 - 1;
        tableLastIndex[7] = ""
                .length() / 2 - 1;
        tableLastIndex[8] = ""
                .length() / 2 - 1;
        tableLastIndex[9] = ""
                .length() / 2 - 1;
        tableLastIndex[10] = ""
                .length() / 2 - 1;
        tableLastIndex[11] = ""
                .length() / 2 - 1;

        // Shared read position for the packed table strings
        int[] position = new int[1];
        huffTableZeroA = parseTable("",
                position);
        huffTableZeroB = parseTable("",
                position);
        huffTableOneA = parseTable("",
                position);
        huffTableOneB = parseTable("",
                position);
        huffTableTwoA = parseTable("",
                position);
        huffTableTwoB = parseTable("",
                position);
        huffTableThreeA = parseTable("",
                position);
        huffTableFiveA = parseTable("",
                position);
        huffTableFiveB = parseTable("",
                position);
        huffTableSevenA = parseTable("",
                position);
        huffTableSevenB = parseTable("",
                position);
        huffTableElevenA = parseTable("",
                position);
        huffTableElevenB = parseTable("",
                position);

        huffmanIndex = new int[4][];
        int rowLength = ""
                .length() / 4;
        int offset = 0;
        for (int row = 0; row < 4; row++) {
            huffmanIndex[row] = new int[rowLength];
            offset = fillTable(huffmanIndex[row],
                    "",
                    offset);
        }
        initTables();
    }
}
