/*
 * Decodes one frame of a compressed audio bitstream per decode call into 16-bit PCM. decodeFrame
 * points a 64-bit bit cache at the input and reads 3-bit element ids until id 7. Each element
 * reader parses side data, Huffman-decodes spectral values, dequantizes them and applies scale
 * factors, noise filling and stereo processing. Coupling channels are then mixed into their
 * targets, pending spectral filters run, applyWindow inverse-transforms and windows each element,
 * and overlapAndRound adds the previous frame's tail and rounds. Static tables are built once by
 * initTables, but overlap histories, window shapes and noise seeds persist per instance, so one
 * stream's frames must go through one instance in order.
 */
package media.player.impl;

/**
 * Decodes compressed audio frames into 16-bit PCM samples.
 */
public class AacCoreDecoder extends AacDecoderCore {

    /**
     * Long windows indexed [shape of the rising half][shape of the falling half], where shape 0 is
     * sine and 1 is Kaiser-Bessel derived, as initWindows builds them. applyWindow passes the
     * element's previous shape as the first index and the current tableSelect as the second, so
     * the rise matches the tail kept from the last frame. Used for block type 0.
     */
    private static float[][][] windowLeft = new float[2][2][2048];
    /**
     * Long-to-short transition windows for block type 1, indexed the same way: a long rise over
     * 0..1023, ones over 1024..1471, a short fall over 1472..1599 and zeros from 1600, matching
     * where applyWindow places the eight short windows.
     */
    private static float[][][] windowRight = new float[2][2][2048];
    /**
     * Short-to-long transition windows for block type 3: zeros over 0..447, a short rise over
     * 448..575, ones over 576..1023 and a long fall from 1024, indexed [previous shape][current
     * shape] like the other long windows.
     */
    private static float[][][] overlapBuffer = new float[2][2][2048];

    /**
     * 256-sample windows for the first of eight short windows: the rising 128 samples follow the
     * previous frame's shape and the falling 128 follow the current shape.
     */
    private static float[][][] shortWindow = new float[2][2][256];
    /**
     * Full 256-sample short windows chosen by shape alone; applyWindow uses them for the rise and
     * fall of short windows 1 to 7, whose neighbours all share the current frame's shape.
     */
    private static float[][] shortOverlap = new float[2][256];

    // non-zero where the codebook carries separate sign bits
    private static final int[] blockTypeMap = new int[12];
    static {
        blockTypeMap[0] = -1;
        // Codebooks marked 1 here (3, 4 and 7 to 11) store magnitudes only: decodeSpectrum reads a
        // sign bit after each nonzero value, and initUnpackTables lays out their indexes with no
        // offset. Books left at 0 (1, 2, 5 and 6) carry the sign inside the codeword index.
        blockTypeMap[3] = 1;
        blockTypeMap[4] = 1;
        blockTypeMap[7] = 1;
        blockTypeMap[8] = 1;
        blockTypeMap[9] = 1;
        blockTypeMap[10] = 1;
        blockTypeMap[11] = 1;
    }

    // Scale tables for the recursive DCT
    private static float[][] cosTable = new float[12][2048];

    /**
     * Root of the decoding tree for each codebook: entry 0 decodes scale factor deltas and entries
     * 1 to 11 decode spectral codewords; initLookupStrings builds them from huffmanCodebooks.
     */
    private static HuffmanNode[] huffmanRoots = new HuffmanNode[12];

    /**
     * First-level lookup per codebook, keyed by the next 8 input bits: huffmanValues holds the
     * decoded value when a code ends within those bits, otherwise -1, and huffmanLengths holds how
     * many bits that code really uses, so decodeHuffman consumes only those.
     */
    private static int[][] huffmanValues = new int[12][256];
    private static int[][] huffmanLengths = new int[12][256];

    /**
     * For 8-bit patterns that end inside no code, the tree node reached after those 8 bits, from
     * which decodeHuffman continues bit by bit.
     */
    private static HuffmanNode[][] huffNodes = new HuffmanNode[12][256];

    /**
     * Value tables for the four-value codebooks 1 to 4 (row = codebook - 1): entry i gives the
     * first, second, third and fourth value of codeword index i in A, B, C and D respectively, 81
     * slots per book.
     */
    private static int[][] huffmanValuesA = new int[4][81];
    private static int[][] huffmanValuesB = new int[4][81];
    private static int[][] huffmanValuesC = new int[4][81];
    private static int[][] huffmanValuesD = new int[4][81];
    /**
     * Value tables for the two-value codebooks 5 to 11 (row = codebook - 5): entry i gives the x
     * value in E and the y value in F of codeword index i, with room for 17 * 17 indexes.
     */
    private static int[][] huffmanValuesE = new int[7][17 * 17];
    private static int[][] huffmanValuesF = new int[7][17 * 17];

    // Last valid index of each packed table, taken from the packed string lengths
    private static final int[] bandCounts;

    /**
     * Indexed by sampleRateIndex; readFrameHeader copies the long entry into nonzero, which caps
     * how many per-band flag bits it reads, and the short entry into quality.
     */
    private static final int[] bandWidthLong = {33, 33, 38, 40, 40, 40, 41, 41, 37, 37, 37, 34};
    private static final int[] bandWidthShort = {12, 12, 12, 14, 14, 14, 15, 15, 15, 15, 15, 15};

    /**
     * Band boundary tables parsed from bandTables in the static initializer; selectHuffmanTable
     * returns an A table for long windows and a B table for short ones, and configureLayout uses
     * the array as bandOffsets, so its length is the band count plus one.
     */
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

    /**
     * powerTable[step][j] is gainBase[step] raised to j - 100, so index 100 gives 1;
     * mixJointChannels indexes it with 100 minus a coupling gain, which yields gainBase[step] to
     * the power of minus that gain.
     */
    private static float[][] powerTable = new float[4][256];

    private static final String[] labels = new String[]{"", "", "",
            "", "", "", "", ""};

    // 2^(1/8), 2^(1/4), 2^(1/2) and 2
    private static final double[] gainBase = {1.090507, 1.189207, 1.414213, 2.0};

    /**
     * magnitudeTable[i] = i^(4/3) for 0 to 8191; lookupSignedScale uses it to dequantize decoded
     * spectral values, so 8 becomes 16.
     */
    private static float[] magnitudeTable = new float[4 * 2048];

    /**
     * gainTable[i] = 2^((i - 100) / 4), the multiplier for scale factor i in 0..255: 100 gives 1,
     * 104 gives 2 and 96 gives 0.5.
     */
    private static float[] gainTable = new float[256];

    /**
     * Filled by initSinTable with two rows of sine values; computeLpc picks row resolution - 3 and
     * reads index coefficient + 8, so each row covers coded coefficients -8 to 7.
     */
    private static float[][] imdctWindow = new float[2][16];

    /**
     * Four rows indexed by sampleRateIndex: readScaleTables picks row 0 or 1 (long or short) for
     * frame types 0 and 1 and row 2 or 3 otherwise, and reconstructSubbands caps the filtered band
     * range at the value found.
     */
    private static int[][] maxBandTable = null;

    /**
     * Set by the first initTables call so the static tables are built once; later calls, such as
     * from init(), return at once.
     */
    private static boolean initialized = false;

    // Huffman codebooks: scale factors (length, code in 3 chars) and spectral 1 to 11 (2 chars)
    private static final String[] huffmanCodebooks = {
            "\22\3\uffe8\22\3\uffe6\22\3\uffe7\22\3\uffe5\23\7\ufff5\23\7\ufff1\23\7\uffed\23\7\ufff6\23\7" +
            "\uffee\23\7\uffef\23\7\ufff0\23\7\ufffc\23\7\ufffd\23\7\uffff\23\7\ufffe\23\7\ufff7\23\7\ufff8" +
            "\23\7\ufffb\23\7\ufff9\22\3\uffe4\23\7\ufffa\22\3\uffe3\21\1\uffef\21\1\ufff0\20\0\ufff5\21\1" +
            "\uffee\20\0\ufff2\20\0\ufff3\20\0\ufff4\20\0\ufff1\17\0\u7ff6\17\0\u7ff7\16\0\u3ff9\16\0\u3ff5" +
            "\16\0\u3ff7\16\0\u3ff3\16\0\u3ff6\16\0\u3ff2\15\0\u1ff7\15\0\u1ff5\14\0\u0ff9\14\0\u0ff7\14\0" +
            "\u0ff6\13\0\u07f9\14\0\u0ff4\13\0\u07f8\12\0\u03f9\12\0\u03f7\12\0\u03f5\11\0\u01f8\11\0\u01f7" +
            "\10\0\372\10\0\370\10\0\366\7\0\171\6\0\72\6\0\70\5\0\32\4\0\13\3\0\4\1\0\0\4\0\12\4\0\14\5\0\33" +
            "\6\0\71\6\0\73\7\0\170\7\0\172\10\0\367\10\0\371\11\0\u01f6\11\0\u01f9\12\0\u03f4\12\0\u03f6\12" +
            "\0\u03f8\13\0\u07f5\13\0\u07f4\13\0\u07f6\13\0\u07f7\14\0\u0ff5\14\0\u0ff8\15\0\u1ff4\15\0\u1ff6" +
            "\15\0\u1ff8\16\0\u3ff8\16\0\u3ff4\20\0\ufff0\17\0\u7ff4\20\0\ufff6\17\0\u7ff5\22\3\uffe2\23\7" +
            "\uffd9\23\7\uffda\23\7\uffdb\23\7\uffdc\23\7\uffdd\23\7\uffde\23\7\uffd8\23\7\uffd2\23\7\uffd3" +
            "\23\7\uffd4\23\7\uffd5\23\7\uffd6\23\7\ufff2\23\7\uffdf\23\7\uffe7\23\7\uffe8\23\7\uffe9\23\7" +
            "\uffea\23\7\uffeb\23\7\uffe6\23\7\uffe0\23\7\uffe1\23\7\uffe2\23\7\uffe3\23\7\uffe4\23\7\uffe5" +
            "\23\7\uffd7\23\7\uffec\23\7\ufff4\23\7\ufff3",
            "\13\u07f8\11\u01f1\13\u07fd\12\u03f5\7\150\12\u03f0\13\u07f7\11\u01ec\13\u07f5\12\u03f1\7\162\12" +
            "\u03f4\7\164\5\21\7\166\11\u01eb\7\154\12\u03f6\13\u07fc\11\u01e1\13\u07f1\11\u01f0\7\141\11" +
            "\u01f6\13\u07f2\11\u01ea\13\u07fb\11\u01f2\7\151\11\u01ed\7\167\5\27\7\157\11\u01e6\7\144\11" +
            "\u01e5\7\147\5\25\7\142\5\22\1\0\5\24\7\145\5\26\7\155\11\u01e9\7\143\11\u01e4\7\153\5\23\7\161" +
            "\11\u01e3\7\160\11\u01f3\13\u07fe\11\u01e7\13\u07f3\11\u01ef\7\140\11\u01ee\13\u07f0\11\u01e2\13" +
            "\u07fa\12\u03f3\7\152\11\u01e8\7\165\5\20\7\163\11\u01f4\7\156\12\u03f7\13\u07f6\11\u01e0\13" +
            "\u07f9\12\u03f2\7\146\11\u01f5\13\u07ff\11\u01f7\13\u07f4",
            "\11\u01f3\7\157\11\u01fd\10\353\6\43\10\352\11\u01f7\10\350\11\u01fa\10\362\6\55\7\160\6\40\5\6" +
            "\6\53\7\156\6\50\10\351\11\u01f9\7\146\10\370\10\347\6\33\10\361\11\u01f4\7\153\11\u01f5\10\354" +
            "\6\52\7\154\6\54\5\12\6\47\7\147\6\32\10\365\6\44\5\10\6\37\5\11\3\0\5\7\6\35\5\13\6\60\10\357\6" +
            "\34\7\144\6\36\5\14\6\51\10\363\6\57\10\360\11\u01fc\7\161\11\u01f2\10\364\6\41\10\346\10\367\7" +
            "\150\11\u01f8\10\356\6\42\7\145\6\61\4\2\6\46\10\355\6\45\7\152\11\u01fb\7\162\11\u01fe\7\151\6" +
            "\56\10\366\11\u01ff\7\155\11\u01f6",
            "\1\0\4\11\10\357\4\13\5\31\10\360\11\u01eb\11\u01e6\12\u03f2\4\12\6\65\11\u01ef\6\64\6\67\11" +
            "\u01e9\11\u01ed\11\u01e7\12\u03f3\11\u01ee\12\u03ed\15\u1ffa\11\u01ec\11\u01f2\13\u07f9\13\u07f8" +
            "\12\u03f8\14\u0ff8\4\10\6\70\12\u03f6\6\66\7\165\12\u03f1\12\u03eb\12\u03ec\14\u0ff4\5\30\7\166" +
            "\13\u07f4\6\71\7\164\12\u03ef\11\u01f3\11\u01f4\13\u07f6\11\u01e8\12\u03ea\15\u1ffc\10\362\11" +
            "\u01f1\14\u0ffb\12\u03f5\13\u07f3\14\u0ffc\10\356\12\u03f7\17\u7ffe\11\u01f0\13\u07f5\17\u7ffd" +
            "\15\u1ffb\16\u3ffa\20\uffff\10\361\12\u03f0\16\u3ffc\11\u01ea\12\u03ee\16\u3ffb\14\u0ff6\14" +
            "\u0ffa\17\u7ffc\13\u07f2\14\u0ff5\20\ufffe\12\u03f4\13\u07f7\17\u7ffb\14\u0ff7\14\u0ff9\17\u7ffa",
            "\4\7\5\26\10\366\5\30\4\10\10\357\11\u01ef\10\363\13\u07f8\5\31\5\27\10\355\5\25\4\1\10\342\10" +
            "\360\7\160\12\u03f0\11\u01ee\10\361\13\u07fa\10\356\10\344\12\u03f2\13\u07f6\12\u03ef\13\u07fd\4" +
            "\5\5\24\10\362\4\11\4\4\10\345\10\364\10\350\12\u03f4\4\6\4\2\10\347\4\3\4\0\7\153\10\343\7\151" +
            "\11\u01f3\10\353\10\346\12\u03f6\7\156\7\152\11\u01f4\12\u03ec\11\u01f0\12\u03f9\10\365\10\354" +
            "\13\u07fb\10\352\7\157\12\u03f7\13\u07f9\12\u03f3\14\u0fff\10\351\7\155\12\u03f8\7\154\7\150\11" +
            "\u01f5\12\u03ee\11\u01f2\13\u07f4\13\u07f7\12\u03f1\14\u0ffe\12\u03ed\11\u01f1\13\u07f5\13\u07fe" +
            "\12\u03f5\13\u07fc",
            "\15\u1fff\14\u0ff7\13\u07f4\13\u07e8\12\u03f1\13\u07ee\13\u07f9\14\u0ff8\15\u1ffd\14\u0ffd\13" +
            "\u07f1\12\u03e8\11\u01e8\10\360\11\u01ec\12\u03ee\13\u07f2\14\u0ffa\14\u0ff4\12\u03ef\11\u01f2" +
            "\10\350\7\160\10\354\11\u01f0\12\u03ea\13\u07f3\13\u07eb\11\u01eb\10\352\5\32\4\10\5\31\10\356" +
            "\11\u01ef\13\u07ed\12\u03f0\10\362\7\163\4\13\1\0\4\12\7\161\10\363\13\u07e9\13\u07ef\11\u01ee" +
            "\10\357\5\30\4\11\5\33\10\353\11\u01e9\13\u07ec\13\u07f6\12\u03eb\11\u01f3\10\355\7\162\10\351" +
            "\11\u01f1\12\u03ed\13\u07f7\14\u0ff6\13\u07f0\12\u03e9\11\u01ed\10\361\11\u01ea\12\u03ec\13" +
            "\u07f8\14\u0ff9\15\u1ffc\14\u0ffc\14\u0ff5\13\u07ea\12\u03f3\12\u03f2\13\u07f5\14\u0ffb\15\u1ffe",
            "\13\u07fe\12\u03fd\11\u01f1\11\u01eb\11\u01f4\11\u01ea\11\u01f0\12\u03fc\13\u07fd\12\u03f6\11" +
            "\u01e5\10\352\7\154\7\161\7\150\10\360\11\u01e6\12\u03f7\11\u01f3\10\357\6\62\6\47\6\50\6\46\6" +
            "\61\10\353\11\u01f7\11\u01e8\7\157\6\56\4\10\4\4\4\6\6\51\7\153\11\u01ee\11\u01ef\7\162\6\55\4\2" +
            "\4\0\4\3\6\57\7\163\11\u01fa\11\u01e7\7\156\6\53\4\7\4\1\4\5\6\54\7\155\11\u01ec\11\u01f9\10\356" +
            "\6\60\6\44\6\52\6\45\6\63\10\354\11\u01f2\12\u03f8\11\u01e4\10\355\7\152\7\160\7\151\7\164\10" +
            "\361\12\u03fa\13\u07ff\12\u03f9\11\u01f6\11\u01ed\11\u01f8\11\u01e9\11\u01f5\12\u03fb\13\u07fc",
            "\1\0\3\5\6\67\7\164\10\362\11\u01eb\12\u03ed\13\u07f7\3\4\4\14\6\65\7\161\10\354\10\356\11\u01ee" +
            "\11\u01f5\6\66\6\64\7\162\10\352\10\361\11\u01e9\11\u01f3\12\u03f5\7\163\7\160\10\353\10\360\11" +
            "\u01f1\11\u01f0\12\u03ec\12\u03fa\10\363\10\355\11\u01e8\11\u01ef\12\u03ef\12\u03f1\12\u03f9\13" +
            "\u07fb\11\u01ed\10\357\11\u01ea\11\u01f2\12\u03f3\12\u03f8\13\u07f9\13\u07fc\12\u03ee\11\u01ec" +
            "\11\u01f4\12\u03f4\12\u03f7\13\u07f8\14\u0ffd\14\u0ffe\13\u07f6\12\u03f0\12\u03f2\12\u03f6\13" +
            "\u07fa\13\u07fd\14\u0ffc\14\u0fff",
            "\5\16\4\5\5\20\6\60\7\157\10\361\11\u01fa\12\u03fe\4\3\3\0\4\4\5\22\6\54\7\152\7\165\10\370\5\17" +
            "\4\2\4\6\5\24\6\56\7\151\7\162\10\365\6\57\5\21\5\23\6\52\6\62\7\154\10\354\10\372\7\161\6\53\6" +
            "\55\6\61\7\155\7\160\10\362\11\u01f9\10\357\7\150\6\63\7\153\7\156\10\356\10\371\12\u03fc\11" +
            "\u01f8\7\164\7\163\10\355\10\360\10\366\11\u01f6\11\u01fd\12\u03fd\10\363\10\364\10\367\11\u01f7" +
            "\11\u01fb\11\u01fc\12\u03ff",
            "\1\0\3\5\6\67\10\347\11\u01de\12\u03ce\12\u03d9\13\u07c8\13\u07cd\14\u0fc8\14\u0fdd\15\u1fe4\15" +
            "\u1fec\3\4\4\14\6\65\7\162\10\352\10\355\11\u01e2\12\u03d1\12\u03d3\12\u03e0\13\u07d8\14\u0fcf" +
            "\14\u0fd5\6\66\6\64\7\161\10\350\10\354\11\u01e1\12\u03cf\12\u03dd\12\u03db\13\u07d0\14\u0fc7\14" +
            "\u0fd4\14\u0fe4\10\346\7\160\10\351\11\u01dd\11\u01e3\12\u03d2\12\u03dc\13\u07cc\13\u07ca\13" +
            "\u07de\14\u0fd8\14\u0fea\15\u1fdb\11\u01df\10\353\11\u01dc\11\u01e6\12\u03d5\12\u03de\13\u07cb" +
            "\13\u07dd\13\u07dc\14\u0fcd\14\u0fe2\14\u0fe7\15\u1fe1\12\u03d0\11\u01e0\11\u01e4\12\u03d6\13" +
            "\u07c5\13\u07d1\13\u07db\14\u0fd2\13\u07e0\14\u0fd9\14\u0feb\15\u1fe3\15\u1fe9\13\u07c4\11\u01e5" +
            "\12\u03d7\13\u07c6\13\u07cf\13\u07da\14\u0fcb\14\u0fda\14\u0fe3\14\u0fe9\15\u1fe6\15\u1ff3\15" +
            "\u1ff7\13\u07d3\12\u03d8\12\u03e1\13\u07d4\13\u07d9\14\u0fd3\14\u0fde\15\u1fdd\15\u1fd9\15\u1fe2" +
            "\15\u1fea\15\u1ff1\15\u1ff6\13\u07d2\12\u03d4\12\u03da\13\u07c7\13\u07d7\13\u07e2\14\u0fce\14" +
            "\u0fdb\15\u1fd8\15\u1fee\16\u3ff0\15\u1ff4\16\u3ff2\13\u07e1\12\u03df\13\u07c9\13\u07d6\14\u0fca" +
            "\14\u0fd0\14\u0fe5\14\u0fe6\15\u1feb\15\u1fef\16\u3ff3\16\u3ff4\16\u3ff5\14\u0fe0\13\u07ce\13" +
            "\u07d5\14\u0fc6\14\u0fd1\14\u0fe1\15\u1fe0\15\u1fe8\15\u1ff0\16\u3ff1\16\u3ff8\16\u3ff6\17\u7ffc" +
            "\14\u0fe8\13\u07df\14\u0fc9\14\u0fd7\14\u0fdc\15\u1fdc\15\u1fdf\15\u1fed\15\u1ff5\16\u3ff9\16" +
            "\u3ffb\17\u7ffd\17\u7ffe\15\u1fe7\14\u0fcc\14\u0fd6\14\u0fdf\15\u1fde\15\u1fda\15\u1fe5\15\u1ff2" +
            "\16\u3ffa\16\u3ff7\16\u3ffc\16\u3ffd\17\u7fff",
            "\6\42\5\10\6\35\6\46\7\137\10\323\11\u01cf\12\u03d0\12\u03d7\12\u03ed\13\u07f0\13\u07f6\14\u0ffd" +
            "\5\7\4\0\4\1\5\11\6\40\7\124\7\140\10\325\10\334\11\u01d4\12\u03cd\12\u03de\13\u07e7\6\34\4\2\5" +
            "\6\5\14\6\36\6\50\7\133\10\315\10\331\11\u01ce\11\u01dc\12\u03d9\12\u03f1\6\45\5\13\5\12\5\15\6" +
            "\44\7\127\7\141\10\314\10\335\11\u01cc\11\u01de\12\u03d3\12\u03e7\7\135\6\41\6\37\6\43\6\47\7" +
            "\131\7\144\10\330\10\337\11\u01d2\11\u01e2\12\u03dd\12\u03ee\10\321\7\125\6\51\7\126\7\130\7\142" +
            "\10\316\10\340\10\342\11\u01da\12\u03d4\12\u03e3\13\u07eb\11\u01c9\7\136\7\132\7\134\7\143\10" +
            "\312\10\332\11\u01c7\11\u01ca\11\u01e0\12\u03db\12\u03e8\13\u07ec\11\u01e3\10\322\10\313\10\320" +
            "\10\327\10\333\11\u01c6\11\u01d5\11\u01d8\12\u03ca\12\u03da\13\u07ea\13\u07f1\11\u01e1\10\324\10" +
            "\317\10\326\10\336\10\341\11\u01d0\11\u01d6\12\u03d1\12\u03d5\12\u03f2\13\u07ee\13\u07fb\12" +
            "\u03e9\11\u01cd\11\u01c8\11\u01cb\11\u01d1\11\u01d7\11\u01df\12\u03cf\12\u03e0\12\u03ef\13\u07e6" +
            "\13\u07f8\14\u0ffa\12\u03eb\11\u01dd\11\u01d3\11\u01d9\11\u01db\12\u03d2\12\u03cc\12\u03dc\12" +
            "\u03ea\13\u07ed\13\u07f3\13\u07f9\14\u0ff9\13\u07f2\12\u03ce\11\u01e4\12\u03cb\12\u03d8\12\u03d6" +
            "\12\u03e2\12\u03e5\13\u07e8\13\u07f4\13\u07f5\13\u07f7\14\u0ffb\13\u07fa\12\u03ec\12\u03df\12" +
            "\u03e1\12\u03e4\12\u03e6\12\u03f0\13\u07e9\13\u07ef\14\u0ff8\14\u0ffe\14\u0ffc\14\u0fff",
            "\4\0\5\6\6\31\7\75\10\234\10\306\11\u01a7\12\u0390\12\u03c2\12\u03df\13\u07e6\13\u07f3\14\u0ffb" +
            "\13\u07ec\14\u0ffa\14\u0ffe\12\u038e\5\5\4\1\5\10\6\24\7\67\7\102\10\222\10\257\11\u0191\11" +
            "\u01a5\11\u01b5\12\u039e\12\u03c0\12\u03a2\12\u03cd\13\u07d6\10\256\6\27\5\7\5\11\6\30\7\71\7" +
            "\100\10\216\10\243\10\270\11\u0199\11\u01ac\11\u01c1\12\u03b1\12\u0396\12\u03be\12\u03ca\10\235" +
            "\7\74\6\25\6\26\6\32\7\73\7\104\10\221\10\245\10\276\11\u0196\11\u01ae\11\u01b9\12\u03a1\12" +
            "\u0391\12\u03a5\12\u03d5\10\224\10\232\7\66\7\70\7\72\7\101\10\214\10\233\10\260\10\303\11\u019e" +
            "\11\u01ab\11\u01bc\12\u039f\12\u038f\12\u03a9\12\u03cf\10\223\10\277\7\76\7\77\7\103\7\105\10" +
            "\236\10\247\10\271\11\u0194\11\u01a2\11\u01ba\11\u01c3\12\u03a6\12\u03a7\12\u03bb\12\u03d4\10" +
            "\237\11\u01a0\10\217\10\215\10\220\10\230\10\246\10\266\10\304\11\u019f\11\u01af\11\u01bf\12" +
            "\u0399\12\u03bf\12\u03b4\12\u03c9\12\u03e7\10\250\11\u01b6\10\253\10\244\10\252\10\262\10\302\10" +
            "\305\11\u0198\11\u01a4\11\u01b8\12\u038c\12\u03a4\12\u03c4\12\u03c6\12\u03dd\12\u03e8\10\255\12" +
            "\u03af\11\u0192\10\275\10\274\11\u018e\11\u0197\11\u019a\11\u01a3\11\u01b1\12\u038d\12\u0398\12" +
            "\u03b7\12\u03d3\12\u03d1\12\u03db\13\u07dd\10\264\12\u03de\11\u01a9\11\u019b\11\u019c\11\u01a1" +
            "\11\u01aa\11\u01ad\11\u01b3\12\u038b\12\u03b2\12\u03b8\12\u03ce\12\u03e1\12\u03e0\13\u07d2\13" +
            "\u07e5\10\267\13\u07e3\11\u01bb\11\u01a8\11\u01a6\11\u01b0\11\u01b2\11\u01b7\12\u039b\12\u039a" +
            "\12\u03ba\12\u03b5\12\u03d6\13\u07d7\12\u03e4\13\u07d8\13\u07ea\10\272\13\u07e8\12\u03a0\11" +
            "\u01bd\11\u01b4\12\u038a\11\u01c4\12\u0392\12\u03aa\12\u03b0\12\u03bc\12\u03d7\13\u07d4\13\u07dc" +
            "\13\u07db\13\u07d5\13\u07f0\10\301\13\u07fb\12\u03c8\12\u03a3\12\u0395\12\u039d\12\u03ac\12" +
            "\u03ae\12\u03c5\12\u03d8\12\u03e2\12\u03e6\13\u07e4\13\u07e7\13\u07e0\13\u07e9\13\u07f7\11\u0190" +
            "\13\u07f2\12\u0393\11\u01be\11\u01c0\12\u0394\12\u0397\12\u03ad\12\u03c3\12\u03c1\12\u03d2\13" +
            "\u07da\13\u07d9\13\u07df\13\u07eb\13\u07f4\13\u07fa\11\u0195\13\u07f8\12\u03bd\12\u039c\12\u03ab" +
            "\12\u03a8\12\u03b3\12\u03b9\12\u03d0\12\u03e3\12\u03e5\13\u07e2\13\u07de\13\u07ed\13\u07f1\13" +
            "\u07f9\13\u07fc\11\u0193\14\u0ffd\12\u03dc\12\u03b6\12\u03c7\12\u03cc\12\u03cb\12\u03d9\12\u03da" +
            "\13\u07d3\13\u07e1\13\u07ee\13\u07ef\13\u07f5\13\u07f6\14\u0ffc\14\u0fff\11\u019d\11\u01c2\10" +
            "\265\10\241\10\226\10\227\10\225\10\231\10\240\10\242\10\254\10\251\10\261\10\263\10\273\10\300" +
            "\11\u018f\5\4"
    };

    static {
        // Each entry is the last codeword index of a codebook, counted from its packed string:
        // codebook 0 packs three chars per code and the others two, so a 243-char triple string
        // would give 81 codes and a last index of 80. buildHuffmanTree and initUnpackTables loop
        // up to and including this index.
        bandCounts = new int[12];
        bandCounts[0] = huffmanCodebooks[0]
                .length() / 3 - 1;
        bandCounts[1] = huffmanCodebooks[1]
                .length() / 2 - 1;
        bandCounts[2] = huffmanCodebooks[2]
                .length() / 2 - 1;
        bandCounts[3] = huffmanCodebooks[3]
                .length() / 2 - 1;
        bandCounts[4] = huffmanCodebooks[4]
                .length() / 2 - 1;
        bandCounts[5] = huffmanCodebooks[5]
                .length() / 2 - 1;
        bandCounts[6] = huffmanCodebooks[6]
                .length() / 2 - 1;
        bandCounts[7] = huffmanCodebooks[7]
                .length() / 2 - 1;
        bandCounts[8] = huffmanCodebooks[8]
                .length() / 2 - 1;
        bandCounts[9] = huffmanCodebooks[9]
                .length() / 2 - 1;
        bandCounts[10] = huffmanCodebooks[10]
                .length() / 2 - 1;
        bandCounts[11] = huffmanCodebooks[11]
                .length() / 2 - 1;

        // Shared read position for the packed table strings
        int[] position = new int[1];
        // Thirteen band boundary tables packed back to back: each begins with a char giving its
        // entry count, followed by that many boundary values, and parseTable reads them one after
        // another.
        String bandTables = "\52\0\4\10\14\20\24\30\34\40\44\50\54\60\64\70\100\110\120\130\140\154\170\204\220\234\254\274" +
                "\324\360\u0114\u0140\u0180\u01c0\u0200\u0240\u0280\u02c0\u0300\u0340\u0380\u03c0\u0400\15\0\4\10" +
                "\14\20\24\30\40\50\60\100\134\200\60\0\4\10\14\20\24\30\34\40\44\50\54\60\64\70\100\110\120\130" +
                "\144\160\174\214\234\254\300\330\360\u010c\u0130\u0158\u0180\u01a8\u01d0\u01f8\u0220\u0248\u0270" +
                "\u0298\u02c0\u02e8\u0310\u0338\u0360\u0388\u03b0\u03d8\u0400\15\0\4\10\14\20\24\30\40\50\60\100" +
                "\134\200\62\0\4\10\14\20\24\30\34\40\44\50\60\70\100\110\120\130\140\154\170\204\220\240\260\304" +
                "\330\360\u0108\u0124\u0140\u0160\u0180\u01a0\u01c0\u01e0\u0200\u0220\u0240\u0260\u0280\u02a0" +
                "\u02c0\u02e0\u0300\u0320\u0340\u0360\u0380\u03a0\u0400\17\0\4\10\14\20\24\34\44\54\70\104\120" +
                "\140\160\200\64\0\4\10\14\20\24\30\34\40\44\50\60\70\100\110\120\130\140\154\170\204\220\240\260" +
                "\304\330\360\u0108\u0124\u0140\u0160\u0180\u01a0\u01c0\u01e0\u0200\u0220\u0240\u0260\u0280\u02a0" +
                "\u02c0\u02e0\u0300\u0320\u0340\u0360\u0380\u03a0\u03c0\u03e0\u0400\60\0\4\10\14\20\24\30\34\40" +
                "\44\50\54\64\74\104\114\124\134\144\154\164\174\210\224\240\254\274\314\334\360\u0104\u011c" +
                "\u0134\u0150\u016c\u018c\u01b0\u01d4\u01fc\u0228\u0258\u028c\u02c0\u0300\u0340\u0380\u03c0\u0400" +
                "\20\0\4\10\14\20\24\30\34\44\54\64\100\114\134\154\200\54\0\10\20\30\40\50\60\70\100\110\120\130" +
                "\144\160\174\210\224\240\254\270\304\324\344\364\u0104\u0118\u012c\u0140\u0158\u0170\u018c\u01a8" +
                "\u01c8\u01ec\u0214\u023c\u0268\u0298\u02cc\u0304\u0340\u0380\u03c0\u0400\20\0\4\10\14\20\24\30" +
                "\34\40\50\60\74\110\130\154\200\51\0\14\30\44\60\74\110\124\140\154\170\204\220\234\254\274\314" +
                "\334\354\374\u010c\u0120\u0134\u0148\u015c\u0174\u018c\u01a4\u01c0\u01dc\u01fc\u0220\u0244\u026c" +
                "\u0298\u02c8\u02fc\u0334\u0370\u03b0\u0400\20\0\4\10\14\20\24\30\34\44\54\64\74\110\130\154\200";
        // These calls must keep this order, since each parseTable starts where the previous one
        // stopped, through the shared position cell. huffTableThreeA has no short partner of its
        // own; selectHuffmanTable pairs it with huffTableTwoB.
        huffTableZeroA = parseTable(bandTables,
                position);
        huffTableZeroB = parseTable(bandTables,
                position);
        huffTableOneA = parseTable(bandTables,
                position);
        huffTableOneB = parseTable(bandTables,
                position);
        huffTableTwoA = parseTable(bandTables,
                position);
        huffTableTwoB = parseTable(bandTables,
                position);
        huffTableThreeA = parseTable(bandTables,
                position);
        huffTableFiveA = parseTable(bandTables,
                position);
        huffTableFiveB = parseTable(bandTables,
                position);
        huffTableSevenA = parseTable(bandTables,
                position);
        huffTableSevenB = parseTable(bandTables,
                position);
        huffTableElevenA = parseTable(bandTables,
                position);
        huffTableElevenB = parseTable(bandTables,
                position);

        // maxBands is split into four equal rows of length / 4 chars; fillTable returns the offset
        // where the next row begins.
        maxBandTable = new int[4][];
        String maxBands = "\37\37\42\50\52\63\56\56\52\52\52\47\11\11\12\16\16\16\16\16\16\16\16\16\34\34\33\32\32\32\35\35" +
                "\27\27\27\23\7\7\7\6\6\6\7\7\10\10\10\7";
        int rowLength = maxBands
                .length() / 4;
        int offset = 0;
        for (int row = 0; row < 4; row++) {
            maxBandTable[row] = new int[rowLength];
            offset = fillTable(maxBandTable[row],
                    maxBands,
                    offset);
        }
        // initTables runs last because initLookupStrings and initUnpackTables read bandCounts and
        // the tables assigned above.
        initTables();
    }

  // Output buffers
  private ChannelBuffer[] channelOutputs = null;
  /**
   * Outputs of pair elements; decodeFrame overlaps left and right channels through index 0 of
   * these arrays and interleaves their pcm arrays in stereo mode.
   */
  private ChannelBuffer[] leftOutputs = null;
  private ChannelBuffer[] rightOutputs = null;
  private ChannelBuffer[] singleOutputs = null;

  /**
   * Scratch arrays for recursiveDct, one row per recursion level, so the calls at level - 1 never
   * overwrite buffers their caller is still reading.
   */
  private float[][] dctSums = null;
  private float[][] dctSumResults = null;
  private float[][] dctDiffs = null;
  private float[][] dctDiffResults = null;

  // Window shapes of the previous frame, by element tag
  private int[] channelWindowShapes = null;
  /**
   * Each of these arrays, indexed by element tag, holds the tableSelect of that element's last
   * frame; applyWindow receives it as the first window index so the new window's rise matches the
   * old tail.
   */
  private int[] leftWindowShapes = null;
  private int[] rightWindowShapes = null;
  private int[] singleWindowShapes = null;
  private int[] couplingWindowShapes = null;
  private int[] extraWindowShapes = null;
  private int[] spareWindowShapes = null;
  private int[] reserveWindowShapes = null;

  // 1 = mono, 2 = stereo
  private int outputMode = 0;

  /**
   * Fixed element capacity per frame: two single-channel slots, two pairs and one coupling
   * element; each reader throws ArrayIndexOutOfBoundsException when a frame holds more of its
   * type.
   */
  private ChannelSlot[] channelSlots = null;
  private ChannelPairState[] pairSlots = null;
  private ChannelState[] couplingStates = null;

  /**
   * Slot for element id 3, filled by readTrailerBlock; one fits per frame.
   */
  private SingleChannelSlot[] singleSlots = null;

  // Slot index for each element tag, -1 when absent
  private int[] channelSlotByTag = null;
  private int[] pairSlotByTag = null;
  private int[] singleSlotByTag = null;
  private int[] couplingSlotByTag = null;

  // Per-type element count
  private int channelSlotCount = 0;
  private int pairSlotCount = 0;
  private int singleSlotCount = 0;
  private int couplingCount = 0;

  /**
   * One-cell seed for nextRandom used by applyScaleFactors noise filling; it keeps advancing
   * across frames and is not reset by decodeFrame.
   */
  private long[] noiseSeed = null;

  /**
   * Allocates per-instance buffers; slot objects are created for exactly as many elements as the
   * readers accept: two single-channel slots, two pairs, one single slot and one coupling state.
   */
  public AacCoreDecoder() {

    super();

    channelOutputs = new ChannelBuffer[16];
    leftOutputs = new ChannelBuffer[16];
    rightOutputs = new ChannelBuffer[16];
    singleOutputs = new ChannelBuffer[16];

    dctSums = new float[12][1024];
    dctSumResults = new float[12][1024];
    dctDiffs = new float[12][1024];
    dctDiffResults = new float[12][1024];

    windowedA = new float[2048];
    windowedB = new float[2048];
    // One 2048-float transform output per window, so the eight short windows can all be
    // transformed before applyWindow overlaps them.
    outputBuffers = new float[8][2048];

    channelWindowShapes = new int[16];
    leftWindowShapes = new int[16];
    rightWindowShapes = new int[16];
    singleWindowShapes = new int[16];
    couplingWindowShapes = new int[16];
    extraWindowShapes = new int[16];
    spareWindowShapes = new int[16];
    reserveWindowShapes = new int[16];

    channelSlots = new ChannelSlot[2];
    pairSlots = new ChannelPairState[2];
    couplingStates = new ChannelState[1];

    singleSlots = new SingleChannelSlot[1];

    channelSlotByTag = new int[16];
    pairSlotByTag = new int[16];
    singleSlotByTag = new int[16];
    couplingSlotByTag = new int[16];

    // Separate noise seeds for the left and right channels of pair elements, and noiseSeed for
    // single-channel elements.
    bandBufferA = new long[1];
    bandBufferB = new long[1];
    noiseSeed = new long[1];

    for (int i = 0; i < 2; i++) {
      channelOutputs[i] = new ChannelBuffer(this);
      channelSlots[i] = new ChannelSlot(this);
    }
    for (int i = 0; i < 2; i++) {
      leftOutputs[i] = new ChannelBuffer(this);
      rightOutputs[i] = new ChannelBuffer(this);
      pairSlots[i] = new ChannelPairState(this);
    }
    for (int i = 0; i < 1; i++) {
      singleOutputs[i] = new ChannelBuffer(this);
      singleSlots[i] = new SingleChannelSlot(this);
    }

    for (int i = 0; i < 1; i++) {
      couplingStates[i] = new ChannelState(this);
    }

  }

  //
  // ---------------------------------------- Bitwise parsing ----------------------------------------
  //

  private static final int getBit(int value, int offset) {
    // Returns bit offset counted from the least significant bit, 0 or 1; configureLayout reads
    // region1 from bit 6 down to bit 0.
    return (value >> offset) & 1;
  }

  private final void alignToByte() {
    // Bytes enter the cache whole from a byte-aligned start, so the unread bit count modulo 8 is
    // the number left in the current byte; consuming them leaves the reader on a byte boundary.
    consumeBits(bitCount % 8);
  }

  private final short clampToShort(int value) {
    // Saturates to the 16-bit range: 40000 becomes 32767 and -40000 becomes -32768.
    return (short) (value <= 0x7fff ? (value >= -0x8000 ? value : -0x8000) : 0x7fff);
  }

  //
  // ---------------------------------------- DCT helper functions ----------------------------------------
  //

  //
  // DCT of 2^level values: larger sizes are split into sums and scaled differences and
  // transformed recursively; the 16-point case is computed directly.
  //
  private final void recursiveDct(float[] input, float[] output, int level) {
    // Callers must pass level 4 or more: only m == 16 stops the recursion, so a smaller size would
    // recurse into negative levels and fail on the array index.
    final int m = 1 << level;

    final float[][] tables = cosTable;

    // From cosTable as built by initWindows: row 1 holds cos(pi/4) and cos(3pi/4), about 0.7071
    // and -0.7071, row 2 the cosines of pi/8 and 3pi/8, and rows 3 and 4 the scales of the 8- and
    // 16-point folds.
    final float rotCos = tables[1][0];
    final float rotSin = tables[1][1];
    final float diffScale0 = tables[2][0];
    final float diffScale1 = tables[2][1];
    final float[] stage1Scales = tables[4];
    final float[] stage2Scales = tables[3];

    if (m != 16) {
      final int k = m >> 1;

      final float[] sums = dctSums[level];
      final float[] diffs = dctDiffs[level];
      final float[] sumResult = dctSumResults[level];
      final float[] diffResult = dctDiffResults[level];
      final float[] scales = tables[level];

      // Folds the input: sums of mirrored pairs feed the even-indexed outputs and differences
      // weighted by cosTable[level] feed the odd ones. For m = 32, sums[0] = in[0] + in[31] and
      // diffs[0] = (in[0] - in[31]) * cosTable[5][0].
      int i = 0;
      int n = m - 1;
      while (i < k)
      {
        sums[i] = input[i] + input[n];
        diffs[i] = (input[i] - input[n]) * scales[i];
        i++;
        n--;
      }

      // Both halves are transformed at level - 1 into this level's own result arrays.
      recursiveDct(sums, sumResult, level - 1);
      recursiveDct(diffs, diffResult, level - 1);

      // Even outputs copy the sum transform; each odd output is twice its difference result minus
      // the previous odd output, so output[3] = 2 * diffResult[1] - output[1]. The loop must run
      // upward because each odd output depends on the one before.
      output[0] = sumResult[0];
      output[1] = diffResult[0];
      i = 1;
      int j = 2;
      while (i < k)
      {
        output[j] = sumResult[i];
        output[j + 1] = 2.0f * diffResult[i] - output[j - 1];
        i++;
        j += 2;
      }
      return;
    }

    // The 16-point case runs the same fold unrolled over four stages, with cosTable rows 4, 3, 2
    // and 1 as stage scales and the same twice-minus-previous recurrence finishing each odd
    // output.
    float sum0 = input[0] + input[15];
    float diff0 = (input[0] - input[15]) * stage1Scales[0];
    float sum1 = input[1] + input[14];
    float diff1 = (input[1] - input[14]) * stage1Scales[1];
    float sum2 = input[2] + input[13];
    float diff2 = (input[2] - input[13]) * stage1Scales[2];
    float sum3 = input[3] + input[12];
    float diff3 = (input[3] - input[12]) * stage1Scales[3];
    float sum4 = input[4] + input[11];
    float diff4 = (input[4] - input[11]) * stage1Scales[4];
    float sum5 = input[5] + input[10];
    float diff5 = (input[5] - input[10]) * stage1Scales[5];
    float sum6 = input[6] + input[9];
    float diff6 = (input[6] - input[9]) * stage1Scales[6];
    float sum7 = input[7] + input[8];
    float diff7 = (input[7] - input[8]) * stage1Scales[7];
    float evenSum0 = sum0 + sum7;
    float evenDiff0 = (sum0 - sum7) * stage2Scales[0];
    float evenSum1 = sum1 + sum6;
    float evenDiff1 = (sum1 - sum6) * stage2Scales[1];
    float evenSum2 = sum2 + sum5;
    float evenDiff2 = (sum2 - sum5) * stage2Scales[2];
    float evenSum3 = sum3 + sum4;
    float evenDiff3 = (sum3 - sum4) * stage2Scales[3];
    float eeSum0 = evenSum0 + evenSum3;
    float eeDiff0 = (evenSum0 - evenSum3) * diffScale0;
    float eeSum1 = evenSum1 + evenSum2;
    float eeDiff1 = (evenSum1 - evenSum2) * diffScale1;
    float oddSum0 = diff0 + diff7;
    float oddDiff0 = (diff0 - diff7) * stage2Scales[0];
    float oddSum1 = diff1 + diff6;
    float oddDiff1 = (diff1 - diff6) * stage2Scales[1];
    float oddSum2 = diff2 + diff5;
    float oddDiff2 = (diff2 - diff5) * stage2Scales[2];
    float oddSum3 = diff3 + diff4;
    float oddDiff3 = (diff3 - diff4) * stage2Scales[3];
    float eeSum0Scaled = eeSum0 * rotCos;
    float eeSum1Scaled = eeSum1 * rotSin;
    float out0 = eeSum0 + eeSum1;
    float edSum0 = evenDiff0 + evenDiff3;
    float edDiff0 = evenDiff0 - evenDiff3;
    float edSum1 = evenDiff1 + evenDiff2;
    float edDiff1 = evenDiff1 - evenDiff2;
    float osSum0 = oddSum0 + oddSum3;
    float osDiff0 = (oddSum0 - oddSum3) * diffScale0;
    float osSum1 = oddSum1 + oddSum2;
    float osDiff1 = (oddSum1 - oddSum2) * diffScale1;
    float out8 = eeSum0Scaled + eeSum1Scaled;
    float eeRot = eeDiff0 * rotCos + eeDiff1 * rotSin;
    float out4 = eeDiff0 + eeDiff1;
    float edDiff0Scaled = edDiff0 * diffScale0;
    float edDiff1Scaled = edDiff1 * diffScale1;
    float edRot = edSum0 * rotCos + edSum1 * rotSin;
    float out2 = edSum0 + edSum1;
    float osRot = osSum0 * rotCos + osSum1 * rotSin;
    float out1 = osSum0 + osSum1;
    float odSum0 = oddDiff0 + oddDiff3;
    float odDiff0 = (oddDiff0 - oddDiff3) * diffScale0;
    float odSum1 = oddDiff1 + oddDiff2;
    float odDiff1 = (oddDiff1 - oddDiff2) * diffScale1;
    float edDiffRot = edDiff0Scaled * rotCos + edDiff1Scaled * rotSin;
    float edDiffSum = edDiff0Scaled + edDiff1Scaled;
    float osDiffRot = osDiff0 * rotCos + osDiff1 * rotSin;
    float osDiffSum = osDiff0 + osDiff1;
    float odRot = odSum0 * rotCos + odSum1 * rotSin;
    float odSumSum = odSum0 + odSum1;
    float out12 = eeRot + eeRot - out4;
    float odDiffRot = odDiff0 * rotCos + odDiff1 * rotSin;
    float odDiffSum = odDiff0 + odDiff1;
    float edStep = edDiffRot + edDiffRot - edDiffSum;
    float out6 = edDiffSum + edDiffSum - out2;
    float out10 = edRot + edRot - out6;
    float osStep = osDiffRot + osDiffRot - osDiffSum;
    float odDiffStep = odDiffRot + odDiffRot - odDiffSum;
    float odSumStep = odDiffSum + odDiffSum - odSumSum;
    float odStep = odRot + odRot - odSumStep;
    float out3 = odSumSum + odSumSum - out1;
    float out5 = osDiffSum + osDiffSum - out3;
    float osRotDouble = osRot + osRot;
    float out14 = edStep + edStep - out10;
    float oddStep = odDiffStep + odDiffStep - odStep;
    float out7 = odSumStep + odSumStep - out5;
    float out9 = osRotDouble - out7;
    float oddStepDouble = oddStep + oddStep;
    float out11 = odStep + odStep - out9;
    float out13 = osStep + osStep - out11;
    output[0] = out0;
    output[1] = out1;
    output[2] = out2;
    output[3] = out3;
    output[4] = out4;
    output[5] = out5;
    output[6] = out6;
    output[7] = out7;
    output[8] = out8;
    output[9] = out9;
    output[10] = out10;
    output[11] = out11;
    output[12] = out12;
    output[13] = out13;
    output[14] = out14;
    output[15] = oddStepDouble - out13;
  }

  //
  // Kaiser functions
  //
  private static double besselI0(double x) {
    // Sums the first 18 terms of ((x/2)^i / i!)^2, the series of the zero-order modified Bessel
    // function; 17! still fits in a long. Inputs of 0 or less return 1, exact at x = 0.
    double sum = 0.0, util;
    long facCounter;

    if (x > 0) {
      sum = 0;
      facCounter = 1;
      for (int i = 0; i < 18; ++i) {
        if (i > 0) {
          facCounter *= (long)i;
        }
        util = Math.pow(x / 2, i) / facCounter;
        sum += Math.pow(util,2);
      }
    } else {
      sum = 1;
    }
    return sum;
  }

  /**
   * Dequantizes to sign * |value|^(4/3), so -8 gives -16; the magnitude must stay below 8192, the
   * table size.
   */
  private final float lookupSignedScale(int value) {
    return (value < 0 ? -magnitudeTable[-value] : magnitudeTable[value]);
  }

  //
  // Maps code 15 to 1, code 14 to -1 and every other code to 0
  //
  public static final int codeToSign(int value) {
    // assignPositions keeps a separate running value for bands where this is nonzero, and
    // readGranule rebuilds such a right-channel band from the left channel with this direction.
    return (value != 15 ? (value != 14 ? 0 : -1) : 1);
  }

  /**
   * Kaiser kernel centred at N/4, with alpha 4 for N = 2048 and 6 otherwise: at n = N/4 it is
   * exactly 1, and at n = 0 the square root is 0, giving 1 / I0(pi * alpha). initWindows sums it
   * over 0..N/2 to build the KBD windows.
   */
  private static final double kaiserWindowValue(int n, int kaiserPolesLen) {
    double alpha = kaiserPolesLen != 2048 ? 6.0 : 4.0;

    return besselI0(3.141592653589793 * alpha * Math.sqrt(1 - Math.pow((n - kaiserPolesLen / 4.0) / (kaiserPolesLen / 4.0), 2))) / besselI0(3.141592653589793 * alpha);
  }

  //
  // ---------------------------------------- Parser functions ----------------------------------------
  //

  private final int readBits(int shiftSize) {
    // Returns the next shiftSize bits, most significant first, and advances past them.
    final int retVal;

    retVal = peekBits(shiftSize);
    bitCount -= shiftSize;

    return retVal;
  }

  private final int readBit() {
    return readBits(1);
  }

  /**
   * Scales each band of a single-channel element's spectrum. g is the first window of the current
   * group and l walks that group's windows. Noise bands (codebook 13) are filled with unit-energy
   * random values and multiplied by 2^(offset / 4); all other bands are multiplied by gainTable at
   * their scale factor.
   */
  private final void applyScaleFactors(FrameState frameState) {

    final int[][] noiseOffsets = new int[8][53];
    final ScaleFactorState scaleFactorState = frameState.layout;

    // The noise offset starts at gain - 90 - 256 and is one running sum over the noise bands of
    // every group in decode order: gain 100 and a first delta of 300 give 54, a factor of 2^13.5.
    int g = 0, k = 90, c, b, l, s;
    int gOffset = frameState.gain - k - 256;

    for (c = 0; c < scaleFactorState.groupCount; ++c) {
      for (b = 0; b < scaleFactorState.bandCount; ++b) {
        for (l = g; l < g + scaleFactorState.groupLengths[c]; ++l){
          int sf = frameState.scaleFactors[c][b];
          if (frameState.scalefac[c][b] == 13) // band filled with noise, scaled by its energy offset
          {
            // The delta is added once per group and band, at the group's first window, so all
            // windows of the group share one offset.
            if (l == g) gOffset += frameState.noiseEnergyDeltas[c][b];
            noiseOffsets[c][b] = gOffset;
            int bandWidth = scaleFactorState.bandOffsets[b + 1] - scaleFactorState.bandOffsets[b];

            float pcm2;

            fillNoiseMatrix(frameState.spectrum, l, scaleFactorState.bandOffsets[b], scaleFactorState.bandOffsets[b + 1], noiseSeed);
            pcm2 = (float) Math.pow(2.0f, 0.25 * (float)noiseOffsets[c][b]);

            for (s = scaleFactorState.bandOffsets[b]; s < scaleFactorState.bandOffsets[b + 1]; ++s)
              frameState.spectrum[l][s] = frameState.spectrum[l][s] * pcm2;
          }
          else {
            // Clamped into gainTable's 0..255 range: -5 scales by gainTable[0] and 300 by
            // gainTable[255]; 108 scales by 4.
            sf = (frameState.scaleFactors[c][b]<0) ? 0 : frameState.scaleFactors[c][b];
            sf = (frameState.scaleFactors[c][b]>255) ? 255 : sf;
            for (s = scaleFactorState.bandOffsets[b]; s < scaleFactorState.bandOffsets[b + 1]; ++s)
              frameState.spectrum[l][s] = frameState.spectrum[l][s] * gainTable[sf];
          }
        }
      }
      // Moves g to the first window of the next group.
      g += scaleFactorState.groupLengths[c];
    }
  }

  /**
   * Derives the window and band layout from mixedBlock. Block types 0, 1 and 3 use one window in
   * one group with the long band table, and lookup[0] equals its offsets. Type 2 uses eight
   * windows grouped by the seven bits of region1 read from the top: a 0 bit starts a new group and
   * a 1 bit lengthens the current one, so 1011011 gives groups of 2, 3 and 3.
   */
  private final void configureLayout(ScaleFactorState scaleFactorState) {
    int gs, i;

    scaleFactorState.stepSize = 1;
    switch (scaleFactorState.mixedBlock) {
      case 0:      //one long window
      case 1:
      case 3:
        scaleFactorState.count = 1;
        scaleFactorState.groupCount = 1;
        scaleFactorState.groupLengths[0] = 1;
        // The table depends on sampleRateIndex, so configure must have set it; an index outside
        // 0..11 makes selectHuffmanTable return null and the next line throws.
        scaleFactorState.bandOffsets = selectHuffmanTable(sampleRateIndex, true);
        scaleFactorState.bandCount = scaleFactorState.bandOffsets.length - 1;
        for (i = 0; i <= scaleFactorState.bandCount; ++i)
          scaleFactorState.lookup[0][i] = scaleFactorState.bandOffsets[i];
        break;
      case 2:      //eight short windows
        scaleFactorState.count = 8;
        scaleFactorState.groupCount = 1;
        scaleFactorState.groupLengths[0] = 1;
        scaleFactorState.bandOffsets = selectHuffmanTable(sampleRateIndex, false);
        scaleFactorState.bandCount = scaleFactorState.bandOffsets.length - 1;
        for (i = 0; i < 7; ++i)
        {
          gs = getBit(scaleFactorState.region1, 6-i);
          if (gs == 0) {
            ++ scaleFactorState.groupCount;
            scaleFactorState.groupLengths[scaleFactorState.groupCount - 1] = 1;
          } else {
            scaleFactorState.groupLengths[scaleFactorState.groupCount - 1] ++;
          }
        }
        // lookup[k][i] is where band i of group k starts in the interleaved coefficient order of
        // decodeSpectrum, each band taking its width times the group length. Widths 4 and 4 in a
        // group of 3 windows give 0, 12 and the end 24.
        for (int k = 0; k < scaleFactorState.groupCount; ++k) {
          gs = 0;
          for (i = 0; i < scaleFactorState.bandCount; ++i) {
            int width = (scaleFactorState.bandOffsets[i+1] - scaleFactorState.bandOffsets[i]);
            width *= scaleFactorState.groupLengths[k];
            scaleFactorState.lookup[k][i] = gs;
            gs += width;
          }
          scaleFactorState.lookup[k][scaleFactorState.bandCount] = gs;
        }
        break;
    }
  }

  /**
   * Decodes one frame into outBuffer at outBufferOffset. The phases keep this order: parse every
   * element, mix coupling channels into their targets, run filters still pending, transform and
   * window each element, then overlap with the last frame and copy out.
   */
  private final void decodeFrame(byte[] data, int offset, int length, short[] outBuffer, int outBufferOffset, int out) {
    int i, j, l, tagid;
    ChannelPairState pairSlot;
    ChannelState channelState;
    FrameState frameStateLeft, frameStateRight, frameCenter;

    // Element counts and tag maps are rebuilt per frame, while overlap histories, window shapes,
    // noise seeds and outputMode carry over from the previous call.
    channelSlotCount = 0;
    pairSlotCount = 0;
    singleSlotCount = 0;
    couplingCount = 0;

    setInput(data, offset, length);

    for (i = 0; i < 16; i++){
      channelSlotByTag[i]=-1;
      pairSlotByTag[i]=-1;
      singleSlotByTag[i]=-1;
      couplingSlotByTag[i]=-1;
    }
    // A tag of -1 marks a slot not filled in this frame; the later loops skip such slots.
    for (i = 0; i < 2; i++){
      channelSlots[i].tag=-1;
    }
    for (i = 0; i < 2; i++){
      pairSlots[i].tag=-1;
    }
    for (i = 0; i < 1; i++){
      singleSlots[i].tag=-1;
    }
    for (i = 0; i < 1; i++){
      couplingStates[i].tag=-1;
    }

    // Read 3-bit element ids until the end id 7
    tagid = readBits(3);

    // Ids 0 to 4 and 6 have readers; id 5 falls to default and consumes no payload, so the next 3
    // bits are read as the next id.
    while (tagid != 7) {
      switch (tagid)
      {
        case 0:
          readHeaderBlock();
          break;
        case 1:
          readGranule();
          break;
        case 2:
          readChannelHeader();
          break;
        case 3:
          readTrailerBlock();
          break;
        case 4:
          skipAncillary();
          break;
        case 6:
          skipAncillaryData();
          break;
        default:
          break;
      }
      tagid = readBits(3);
    }

    // Add each coupling channel into its target channels
    for (i = 0; i < couplingCount; i++) {
      // Coupling runs before any windowing so its contribution lands in the target spectra before
      // they are transformed.
      channelState = couplingStates[i];

      if (channelState.tag != -1) {
        j = 0;
        frameCenter = channelState.frame;
        // The coupling channel's own filter runs first, so the spectrum mixed in is already
        // filtered.
        if (channelState.frame.needsReconstruct != 0)
          reconstructSubbands(channelState.frame, channelState.frame.layout);
        // One pass per target, mode + 1 in all. j indexes the gain list in use; for pair targets
        // it advances after each list is consumed.
        for (l=0; l<(channelState.mode+1); l++) {
          // bandWidths[l] == 0 selects a single-channel target found by tag in channelSlotByTag; a
          // tag with no element this frame is skipped.
          if ((channelState.bandWidths[l] == 0) && (channelSlotByTag[channelState.targetTags[l]] != -1)) {
            ChannelSlot channelSlot = channelSlots[channelSlotByTag[channelState.targetTags[l]]];
            frameStateLeft = channelSlot.frame;

            if (channelSlot.tag != -1) {
              // When bitrate is set the target is filtered before the coupling signal is added,
              // and its reconstructed flag keeps the later loop from filtering it again.
              if ((channelState.bitrate != 0) && (channelSlot.frame.needsReconstruct != 0))
                reconstructSubbands(channelSlot.frame, channelSlot.frame.layout);
              mixJointChannels(channelState, frameCenter, frameStateLeft, j);
            }
          }

          if ((channelState.bandWidths[l] != 0) && (pairSlotByTag[channelState.targetTags[l]] != -1)) {
            pairSlot = pairSlots[pairSlotByTag[channelState.targetTags[l]]];
            frameStateLeft = pairSlot.leftFrame;
            frameStateRight = pairSlot.rightFrame;
            if ((channelState.bitrate != 0) && (pairSlot.leftFrame.needsReconstruct != 0))
              reconstructSubbands(pairSlot.leftFrame, pairSlot.leftFrame.layout);
            if ((channelState.bitrate != 0) && (pairSlot.rightFrame.needsReconstruct != 0))
              reconstructSubbands(pairSlot.rightFrame, pairSlot.rightFrame.layout);
            // With neither flag set, left and right use the same list j and j advances once, after
            // the right one; each flag alone mixes into one channel, and both together give each
            // channel its own list.
            if ((channelState.sfLength[l] == 0) && (channelState.sfDefault[l] == 0) &&
                    (pairSlot.tag != -1)) {
              mixJointChannels(channelState, frameCenter, frameStateLeft, j);
              mixJointChannels(channelState, frameCenter, frameStateRight, j++);
            }
            if ((channelState.sfLength[l] != 0) && (pairSlot.tag != -1))
              mixJointChannels(channelState, frameCenter, frameStateLeft, j++);
            if ((channelState.sfDefault[l] != 0) && (pairSlot.tag != -1))
              mixJointChannels(channelState, frameCenter, frameStateRight, j++);
          }
        }
      }
      // Records the coupling channel's current shape under its tag.
      couplingWindowShapes[channelState.tag] = channelState.frame.layout.tableSelect;
    }
    for (i = 0; i < channelSlotCount; i++) {
      ChannelSlot chSlot = channelSlots[i];
      // A frame whose filter has not run yet, because no coupling touched it, is filtered here
      // before windowing.
      if (chSlot.tag != -1) {
        if ((chSlot.frame.needsReconstruct != 0) && (chSlot.frame.reconstructed == 0))
          reconstructSubbands(chSlot.frame, chSlot.frame.layout);
        // Passes the shape of this tag's last frame, then stores the current one for the next
        // frame.
        applyWindow(chSlot.frame, chSlot.frame.layout, channelWindowShapes[chSlot.tag]);
        channelWindowShapes[chSlot.tag] = chSlot.frame.layout.tableSelect;
      }
    }
    for (i = 0; i < pairSlotCount; i++) {
      pairSlot = pairSlots[i];
      if (pairSlot.tag != -1) {
        if ((pairSlot.leftFrame.needsReconstruct != 0) && (pairSlot.leftFrame.reconstructed == 0))
          reconstructSubbands(pairSlot.leftFrame, pairSlot.leftFrame.layout);
        if ((pairSlot.rightFrame.needsReconstruct != 0) && (pairSlot.rightFrame.reconstructed == 0))
          reconstructSubbands(pairSlot.rightFrame, pairSlot.rightFrame.layout);
        applyWindow(pairSlot.leftFrame, pairSlot.leftFrame.layout, leftWindowShapes[pairSlot.tag]);
        applyWindow(pairSlot.rightFrame, pairSlot.rightFrame.layout, rightWindowShapes[pairSlot.tag]);
        leftWindowShapes[pairSlot.tag] = pairSlot.leftFrame.layout.tableSelect;
        rightWindowShapes[pairSlot.tag] = pairSlot.rightFrame.layout.tableSelect;
      }
    }
    for (i = 0; i < singleSlotCount; i++) {
      SingleChannelSlot singleChannelSlot = singleSlots[i];
      if (singleChannelSlot.tag != -1) {
        if ((singleChannelSlot.frame.needsReconstruct != 0) && (singleChannelSlot.frame.reconstructed == 0))
          reconstructSubbands(singleChannelSlot.frame, singleChannelSlot.frame.layout);
        applyWindow(singleChannelSlot.frame, singleChannelSlot.frame.layout, singleWindowShapes[singleChannelSlot.tag]);
        singleWindowShapes[singleChannelSlot.tag] = singleChannelSlot.frame.layout.tableSelect;
      }
    }
    // Overlap-adds into index 0 of each output array; every call also flips that buffer's history
    // half.
    for (i = 0; i < channelSlotCount; i++) {
      ChannelSlot chSlot = channelSlots[i];
      if (chSlot.tag != -1) {
        overlapAndRound(chSlot.frame.samples, channelOutputs[0]);
      }
    }
    for (i = 0; i < pairSlotCount; i++) {
      pairSlot = pairSlots[i];
      if (pairSlot.tag != -1) {
        overlapAndRound(pairSlot.leftFrame.samples, leftOutputs[0]);
        overlapAndRound(pairSlot.rightFrame.samples, rightOutputs[0]);
      }
    }
    // The last matching assignment wins: one single-channel element gives 1, one pair 2, one of
    // each 3, two pairs with one single 5; when none match, the value from the previous call
    // stays. Only modes 1 and 2 copy samples into outBuffer.
    if (channelSlotCount == 1) outputMode = 1;
    if (pairSlotCount == 1) outputMode = 2;
    if ((pairSlotCount == 1) && (channelSlotCount == 1)) outputMode = 3;
    if ((pairSlotCount == 2) && (channelSlotCount == 1)) outputMode = 5;
    // Mono writes 1024 consecutive samples.
    if (outputMode == 1) {
      short [] ch = channelOutputs[0].pcm;
      int p = outBufferOffset;
      for (i=0; i<1024; i++)
      {
        outBuffer[p++] = ch[i];
      }
      return;
    }
    // Stereo interleaves left and right samples, writing 2048 shorts.
    if( outputMode == 2)
    {
      short[] lch = leftOutputs[0].pcm;
      short[] rch = rightOutputs[0].pcm;
      int p = outBufferOffset;
      for (i=0; i<1024; i++)
      {
        outBuffer[p++] = lch[i];
        outBuffer[p++] = rch[i];
      }
      return;
    }
  }

  /**
   * Decodes one frame and returns the number of shorts written: 1024 in mode 1 and 2048 in every
   * other mode. More elements of a kind than the slots hold end in ArrayIndexOutOfBoundsException
   * from the element readers.
   */
  @Override
  public int decode(byte[] data, int offset, int length, short[] outpcm, int outOffset, int outLength)
          throws  ArrayIndexOutOfBoundsException
  {
    int i;

    decodeFrame(data, offset, length, outpcm, outOffset, outLength);
    i = (outputMode == 1) ?  1024 : 2048 ;

    return i;
  }

  //
  // Reads an escape value: N one bits ended by a zero bit, then N + 4 bits
  // that are added to 2^(N + 4).
  //
  private final int readEscapeValue() {
    // A prefix 110 gives N = 2, then 6 bits read as 5 produce 64 + 5 = 69; a lone 0 gives 16 plus
    // a 4-bit value, so 16 to 31.
    int y = 0;
    int znum = readBit();
    while (znum != 0)
    {
      znum = readBit();
      y++;
    }
    int p2 = (readBits(y + 4));
    y =  (1 << (y + 4)) + p2;
    return y;
  }

  //
  // Decodes one Huffman value of the given codebook.
  //
  // The next 8 bits are looked up directly first; when the code is longer,
  // those bits are skipped and the subtree is walked one bit at a time.
  //
  private final int decodeHuffman(int elementID) {
    // peekBits leaves the 8 bits unread, so a short code consumes only its own length and the rest
    // stay for the next read. Past the end of input the cache is padded with one bits, so the
    // lookup always gets 8 bits.
    int pos = peekBits(8);
    HuffmanNode currentNode = huffmanRoots[elementID];
    HuffmanNode whichBit;

    if (huffmanValues[elementID][pos] != -1)
    {
      consumeBits(huffmanLengths[elementID][pos]);
      return huffmanValues[elementID][pos];
    }

    // A -1 entry means no code ends within these 8 bits: they are consumed and the walk goes on
    // from the stored node until a node with a value other than -1. A path with no node hits a
    // null child and throws NullPointerException.
    consumeBits(8);
    currentNode = huffNodes[elementID][pos];

    do {
      int znum = readBits(1);
      whichBit = currentNode.children[znum];
      currentNode = whichBit;
    } while (currentNode.value == -1);

    return currentNode.value;
  }

  //
  // Adds the coupling channel's spectrum, scaled by its decoded gains, to the target channel.
  //
  private final void mixJointChannels(ChannelState jo, FrameState inCh, FrameState midCh,int k) {
    // Adds the coupling spectrum, times a per-band gain, into the target frame midCh for gain list
    // k. Gains are integers in jo.gains and become factors gainBase[counter]^(-gain) through
    // powerTable.
    int sfx = 0;
    float gainScale = (float) gainBase[jo.counter];

    // List 0 starts from all-zero gains, so its factors are 1 unless a common gain is set.
    if(k==0){
      for(int l=0; l<jo.frame.layout.groupCount; l++)
        for(int j=0; j<jo.frame.layout.region0; j++)
          jo.gains[0][l][j] = 0;
    }

    int window = 0;
    for(int l=0; l<jo.frame.layout.groupCount; l++) {
      // A nonzero partLength marks a list with one common gain partIndex[k] for every band, with
      // positive sign.
      if(jo.partLength[k] !=0) {
        for(int j=0; j<jo.frame.layout.region0; j++) {
          jo.gainSigns[k][l][j] = 1;
          jo.gains[k][l][j] = jo.partIndex[k];
        }
      } else {
        for(int j=0; j<jo.frame.layout.region0; j++) {
          if(jo.frame.scalefac[l][j] != 0){
            // Otherwise per-band deltas are summed in sfx across bands and groups. With remaining
            // set, the lowest bit of each value is its sign and the rest the delta: 7 gives sign
            // -1 and adds 3.
            if (jo.remaining != 0) {
              // lowest bit is the sign, the rest is the gain delta
              jo.gainSigns[k][l][j] = 1-2*(jo.prevXr[k][l][j] & 1);
              sfx += jo.prevXr[k][l][j]>>1;
              jo.gains[k][l][j] = sfx;
            } else {
              jo.gainSigns[k][l][j] = 1;
              sfx += jo.prevXr[k][l][j];
              jo.gains[k][l][j] = sfx;
            }
          }
        }
      }

      int windowOffset = window * 128;

      for(int j=0; j<jo.frame.layout.region0; j++) {
        if(jo.frame.scalefac[l][j] !=0) {
          // Clamps the table index 100 - gain into 0..255: gains above 100 become 100 (index 0)
          // and gains below -155 become -155 (index 255). With counter 2, base 2^(1/2), a gain of
          // 4 gives a factor of 0.25.
          if (-jo.gains[k][l][j] + 100 < 0) jo.gains[k][l][j] = 100;
          if (-jo.gains[k][l][j] + 100 > 255) jo.gains[k][l][j] = -155;
          float f = powerTable[jo.counter][-jo.gains[k][l][j] + 100];
          f = jo.gainSigns[k][l][j] != -1 ? f : -f;
          for(int i=jo.frame.layout.bandOffsets[j]; i<jo.frame.layout.bandOffsets[j+1]; i++) {
            // The same factor applies to every window of the group; window tracks the group's
            // first window.
            for(int q=window; q<window+jo.frame.layout.groupLengths[l]; q++) {
              midCh.spectrum[q][i] += f * inCh.spectrum[q][i];
            }
          }
        }
      }
      window += jo.frame.layout.groupLengths[l];
    }
  }

	/**
	 * Bit reader state: bitIndex is the next byte to load, bitOffset the index where loading
	 * stops, and bitCount the number of unread bits held at the low end of bitCache.
	 */
	private int bitIndex = 0;
	private int bitOffset = 0;
	private int bitCount = 0;
	private byte[] inputBytes = null;
	private long bitCache = 0L;

	/**
	 * Scratch for imdct, 2048 floats each, shared by every call.
	 */
	private float[] windowedA = null;
	private float[] windowedB = null;

	private int spectrumCount = 0;

	/**
	 * Inverse transform of n/2 coefficients into n samples, with n = 2048 or 256 here. n must be a
	 * power of two of at least 32 so that recursiveDct gets level 4 or more.
	 */
	private final void imdct(final float[] in, final float[] out, final int n)
	{
		final int half = n/2;
		final int quarter = n/4;
		final float[] bufA = this.windowedA;
		final float[] bufB = this.windowedB;

		// i becomes log2(n)
		int i = 0;
		// Counts shifts until n reaches 1: 2048 gives 11, 256 gives 8.
		for ( ; (n >> i) != 1; i++)
			;

		// Pre-twiddle: cosTable[log2 n][k] = cos(pi(2k + 1) / (2n)) weights each input before the
		// half-size DCT.
		final float[] window = cosTable[i];
		for (int idx = 0; idx < half; idx++)
			bufA[idx] = in[idx] * window[idx];

		this.recursiveDct(bufA, bufB, i - 1);

		// Halves the first entry, then subtracts from each entry the already-updated one before
		// it, in increasing order: 2, 5, 7 become 1, 4, 3.
		bufB[0] *= 0.5f;
		for (int idx = 1; idx < half; idx++)
			bufB[idx] -= bufB[idx - 1];

		// Normalizes by 4 / n, which is 1/512 for n = 2048.
		float scale = 4.0f / n;
		for (int idx = 0; idx < half; idx++)
			bufB[idx] *= scale;

		// Unfolds n/2 values into n samples: the first quarter copies bufB's second quarter, the
		// middle half is all of bufB reversed and negated, and the last quarter is bufB's first
		// quarter negated. For n = 256, out[0..63] = bufB[64..127] and out[192..255] =
		// -bufB[0..63].
		final int threeQuarter = 3 * quarter;
		for (int idx = 0; idx < quarter; idx++)
		{
			out[idx] = bufB[idx + quarter];
			out[idx + threeQuarter] = -bufB[idx];
		}

		for (int idx = 0; idx < half; idx++)
			out[idx + quarter] = -bufB[half - idx - 1];
	}

	private static final int[] bandLimits1 = new int[] { 41, 41, 47, 49, 49, 51, 47, 47, 43, 43, 43, 40 };

	/**
	 * Index 0..11 into every per-rate table, set by configure.
	 */
	private int sampleRateIndex = 0;
	/**
	 * Chooses frameLength and the maxBandTable row in readScaleTables.
	 */
	private int frameType = 0;
	private int channelMode = 0;
	private int sizeClass = 0;
	private int granuleCount = 0;

	/**
	 * Reads a 1-bit blockType, the 2-bit block type into mixedBlock and the 1-bit window shape
	 * into tableSelect. Short blocks then read a 4-bit region0, the number of coded bands, and 7
	 * grouping bits into region1; other blocks read a 6-bit region0 and an optional list of
	 * per-band flags.
	 */
	private final void readFrameHeader(final ScaleFactorState header)
	{
		header.stepSize = 0;
		header.blockType = this.readBits(1);
		header.mixedBlock = this.readBits(2);
		header.tableSelect = this.readBits(1);
		header.energy = 0;

		if (header.mixedBlock == 2)
		{
			header.region0 = this.readBits(4);
			header.region1 = this.readBits(7);
			header.limit = 128;
		}
		else
		{
			header.limit = 1024;
			header.region0 = this.readBits(6);
			header.subblockGain = this.readBits(1);

			if (header.subblockGain != 0)
			{
				header.preflag = this.readBits(1);

				if (header.preflag != 0)
					header.scalefacScale = this.readBits(5);

				// One flag bit is read for each of min(region0, nonzero) bands: with region0 40
				// and nonzero 33, 33 bits are read; energy = 1 records that flags were sent.
				header.nonzero = bandWidthLong[this.sampleRateIndex];
				header.quality = bandWidthShort[this.sampleRateIndex];
				header.energy = 1;

				for (int i = 0, len = Math.min( header.region0, header.nonzero); i < len; i++)
					header.scalefacBuf[i] = this.readBits(1);
			}
		}
	}

	/**
	 * Reads a 2-bit mode, then for each i from 1 to mode one set of entries per window slot: one
	 * slot for block type 0, two for types 1 and 3, eight for type 2. Each set is a 3-bit count
	 * followed by that many pairs of a 4-bit huff value and a hybridOut field whose width depends
	 * on type and slot; one wrong width would shift every later read of the frame.
	 */
	private final void readCodeTables (final FrameState buffers, final ScaleFactorState header)
	{
		buffers.mode = this.readBits(2);

		if(header.mixedBlock == 0)
		{
			int i = 1;
			while(i<=buffers.mode)
			{
				int j=0;
				do
				{
					buffers.tableIndex[i][j] = this.readBits(3);

					for(int k=0;k<buffers.tableIndex[i][j];k++)
					{
						buffers.huff[i][j][k] = this.readBits(4);
						buffers.hybridOut[i][j][k] = this.readBits(5);
					}

					j++;
				} while(j<1);
				i++;
			}
		}
		else
		{
			if(header.mixedBlock == 1)
			{
				int i = 1;
				while(i<=buffers.mode)
				{
					int j = 0;
					do
					{
						buffers.tableIndex[i][j] = this.readBits(3);
						for(int k=0;k<buffers.tableIndex[i][j];k++)
						{
							buffers.huff[i][j][k] = this.readBits(4);
							// Slot 0 of block type 1 uses 4-bit hybridOut fields, later slots
							// 2-bit ones.
							if(j==0)
								buffers.hybridOut[i][j][k] = this.readBits(4);
							else
								buffers.hybridOut[i][j][k] = this.readBits(2);
						}
						j++;
					} while(j<2);
					i++;
				}
			}
			else if(header.mixedBlock==2)
			{
				int i=1;
				while(i<=buffers.mode)
				{
					int j=0;
					do
					{
						buffers.tableIndex[i][j] = this.readBits(3);
						for(int k=0;k<buffers.tableIndex[i][j];k++)
						{
							buffers.huff[i][j][k] = this.readBits(4);
							buffers.hybridOut[i][j][k] = this.readBits(2);
						}
						j++;
					} while(j<8);
					i++;
				}
			}
			else if(header.mixedBlock==3)
			{
				int i=1;
				while(i<=buffers.mode)
				{
					int j=0;
					do
					{
						buffers.tableIndex[i][j] = this.readBits(3);
						for(int k=0;k<buffers.tableIndex[i][j];k++)
						{
							buffers.huff[i][j][k] = this.readBits(4);
							// Block type 3 follows type 1 but with 5-bit fields after slot 0.
							if(j==0)
								buffers.hybridOut[i][j][k] = this.readBits(4);
							else
								buffers.hybridOut[i][j][k] = this.readBits(5);
						}
						j++;
					}
					while(j<2);
					i++;
				}
			}
		}
	}

	/**
	 * Reads one channel's side data and spectrum in bitstream order: 8-bit gain, layout, codebook
	 * sections, scale factors, three optional blocks each behind a presence bit, then the spectral
	 * values. A nonzero band copies the layout from state, read once for a pair, instead of
	 * reading a header; callers passing 0 may pass null.
	 */
	private final void readGranuleInfo(final FrameState buffers, final int band, final ScaleFactorState state)
	{
		buffers.gain = this.readBits(8);
		this.granuleCount++;

		if (band == 0)
		{
			this.readFrameHeader(buffers.layout);
			this.configureLayout(buffers.layout);
		}
		else
			ScaleFactorState.copyState(buffers.layout, state);

		this.readHuffmanRegions(buffers, buffers.layout);
		this.assignPositions(buffers, buffers.layout, buffers.gain);

		// decodeSpectrum uses shift and the part fields read here, so this block must come before
		// it.
		buffers.shift = this.readBit();

		if (buffers.shift != 0)
			this.readScaleFactorInfo(buffers);

		// Stores filter data for reconstructSubbands; the filter itself runs later in decodeFrame,
		// after coupling.
		buffers.needsReconstruct = this.readBit();

		if (buffers.needsReconstruct != 0)
			this.readScaleTables(buffers, buffers.layout);

		buffers.bigValues = this.readBit();

		if (buffers.bigValues != 0)
			this.readCodeTables(buffers, buffers.layout);

		this.decodeSpectrum(buffers, buffers.layout, buffers.shift);
	}

	/**
	 * Reads a 2-bit part2Length, giving one to four entries, a 6-bit start band part3Length, then
	 * per entry a 5-bit position step and a 4-bit amplitude that decodeSpectrum adds to the
	 * spectral values.
	 */
	private final void readScaleFactorInfo(final FrameState buffers)
	{
		buffers.part2Length = this.readBits(2);
		buffers.part3Length = this.readBits(6);

		for (int i = 0; i < buffers.part2Length + 1; i++)
		{
			buffers.blockLengths[i] = this.readBits(5);
			buffers.regionCounts[i] = this.readBits(4);
		}
	}

	/**
	 * Turns scale factor deltas into absolute values for each band with a nonzero codebook, group
	 * by group. Three running values are kept: scale for ordinary bands, starting at the global
	 * gain; x for direction-coded bands, stored in prevSf; and noise bands, whose first delta is 9
	 * raw bits and later ones Huffman-coded. Decoded values minus 60 are the deltas, so gain 100
	 * with codes 62 and 59 gives 102, then 101.
	 */
	private final void assignPositions(final FrameState buffers, final ScaleFactorState info, final int code)
	{
		boolean firstNoise = true;
		int scale = code;
		int x = 0;
		for(int i = 0; i < info.groupCount; i++)
		{
			for(int sfb=0;sfb<info.region0;sfb++)
			{
				if(buffers.scalefac[i][sfb]!=0)
				{
					if (codeToSign(buffers.scalefac[i][sfb])!=0)
					{
						buffers.prev[i][sfb]=decodeHuffman(0)-60;
						buffers.prevSf[i][sfb]=buffers.prev[i][sfb]+x;
						x=buffers.prevSf[i][sfb];
					}
					else if(buffers.scalefac[i][sfb]==13)
					{
						// Noise bands get -1000 as scale factor, which keeps them below real
						// values when the per-group maximum is taken below; their level comes from
						// noiseEnergyDeltas.
						buffers.scaleFactors[i][sfb]=-1000;
						if(firstNoise)
						{
							firstNoise=false;
							buffers.noiseEnergyDeltas[i][sfb]=this.readBits(9);
						}
						else
							buffers.noiseEnergyDeltas[i][sfb]=decodeHuffman(0)-60;
					}
					else
					{
						buffers.tmp[i][sfb]=decodeHuffman(0)-60;
						buffers.scaleFactors[i][sfb]=buffers.tmp[i][sfb]+scale;
						scale=buffers.scaleFactors[i][sfb];
					}
				}
				else
				{
					buffers.scaleFactors[i][sfb]=0;
					buffers.tmp[i][sfb]=0;
				}
			}
		}

		for(int i=0;i<info.groupCount;i++)
		{
			// scalefacShort[i] is the largest scale factor of group i rounded up to a multiple of
			// 4: 101 becomes 104 and 100 stays.
			buffers.scalefacShort[i]=buffers.scaleFactors[i][0];
			for(int sfb=1;sfb<info.region0;sfb++)
				if(buffers.scaleFactors[i][sfb]>buffers.scalefacShort[i])
					buffers.scalefacShort[i]=buffers.scaleFactors[i][sfb];
			// round up to a multiple of four
			if((buffers.scalefacShort[i]&0x3)!=0)
				buffers.scalefacShort[i]=(buffers.scalefacShort[i]&0xfffc)+4;
		}
	}

	/**
	 * Reads codebook sections for each group: a 4-bit codebook and a run length in 3-bit (short)
	 * or 5-bit (long) pieces, where the all-ones piece 7 or 31 is added and another piece read, so
	 * 31 then 4 gives 35 bands. Each band of the run gets the codebook in scalefac, and xrPrev and
	 * sfBands record the section's first and past-the-end band.
	 */
	private final void readHuffmanRegions(final FrameState buffers, final ScaleFactorState state)
	{
		byte bits;
		if (state.mixedBlock == 2)
			bits = 7;
		else
			bits = 31;

		for(int i = 0; i < state.groupCount; i++)
		{
			int width = 0;
			int count = 0;
			// Stops once width reaches or passes region0.
			while(width < state.region0)
			{
				buffers.xr[i][count] = this.readBits(4);
				int len = 0;
				int part = state.mixedBlock == 2 ? this.readBits(3) : this.readBits(5);

				while(part==bits)
				{
					len+=bits;
					part = state.mixedBlock==2 ? this.readBits(3) : this.readBits(5);
				}

				len+=part;
				buffers.xrPrev[i][count] = width;
				buffers.sfBands[i][count] = width + len;
				for(int sfb = width; sfb < width + len; sfb++)
					buffers.scalefac[i][sfb] = buffers.xr[i][count];

				width += len;
				count++;
			}

			// Closes each group with a codebook-0 section from region0 to bandCount, so
			// decodeSpectrum writes zeros for the uncoded top bands; scalefacLong counts this
			// section too.
			buffers.xrPrev[i][count] = state.region0;
			buffers.sfBands[i][count] = state.bandCount;
			buffers.xr[i][count] = 0;

			for(int sfb = state.region0;sfb<state.bandCount;sfb++)
				buffers.scalefac[i][sfb] = 0;

			buffers.scalefacLong[i] = count + 1;
		}
	}

	/**
	 * Decodes quantized values section by section into the flat window array in grouped order,
	 * adds the amplitude steps from readScaleFactorInfo, then spreads the values into spectrum
	 * rows dequantized by lookupSignedScale. Sections are measured through lookup from
	 * configureLayout, so a section's span already covers every window of its group.
	 */
	private final void decodeSpectrum(final FrameState buffers, final ScaleFactorState states, final int shift)
	{
		this.spectrumCount++;
		int offset = 0;

		for (int i = 0; i < states.groupCount; i++)
		{
			final int[] lookup = states.lookup[i];

			for (int n = 0; n < buffers.scalefacLong[i]; n++)
			{
				final int[] huffman = buffers.xr[i];
				final int[] prevs = buffers.xrPrev[i];
				final int[] sfBands = buffers.sfBands[i];
				
				final int hval = huffman[n];
				
				// Codebook 0, codebook 13 and any book above 11 carry no values here; their span
				// is zero-filled.
				if((hval==0) || (hval==13) || (hval>11))
					for (int idx = lookup[prevs[n]]; idx < lookup[sfBands[n]]; idx++)
						buffers.window[offset++]=0;
				else
				{
					int off = lookup[prevs[n]];

					while(off<lookup[sfBands[n]])
					{
						int x;
						int y;
						int xSign;
						int ySign;
						int val;

						// Books 5 to 11 decode two values per codeword and advance by 2; books 1
						// to 4 decode four and advance by 4.
						if(hval>=5)
						{
							// pair codebooks
							val = decodeHuffman(hval);
							x = huffmanValuesE[hval - 5][val];
							y = huffmanValuesF[hval - 5][val];
							xSign = 1;
							ySign = 1;

							// Unsigned books send one sign bit per nonzero value after the
							// codeword, x's before y's; a set bit negates.
							if(blockTypeMap[hval] != 0)
							{
								if(x!=0)
								{
									val = this.readBits(1);
									if(val!=0)
										xSign=-1;
								}
								if(y!=0)
								{
									val=this.readBits(1);
									if(val!=0)
										ySign=-1;
								}
							}
							// In book 11 a magnitude of 16 is an escape, and the actual value is
							// read by readEscapeValue after the sign bits.
							if(hval == 11)
							{
								if(x == 16)
									x = this.readEscapeValue();

								if (y == 16)
									y = this.readEscapeValue();
							}

							buffers.window[offset++] = (xSign != -1) ? x : -x;
							buffers.window[offset++] = (ySign != -1) ? y : -y;
							off += 2;
						}
						else
						{
							// quadruple codebooks
							val = decodeHuffman(hval);
							int x1 = huffmanValuesA[hval - 1][val];
							int y1 = huffmanValuesB[hval - 1][val];
							int z1 = huffmanValuesC[hval - 1][val];
							int v1 = huffmanValuesD[hval - 1][val];

							if(blockTypeMap[hval]!=0)
							{
								if(x1 != 0)
								{
									val=this.readBits(1);
									if(val!=0)
										x1=-x1;
								}

								if(y1!=0)
								{
									val=this.readBits(1);
									if(val!=0)
										y1=-y1;
								}

								if(z1 != 0)
								{
									val=this.readBits(1);
									if(val!=0)
										z1=-z1;
								}

								if(v1!=0)
								{
									val=this.readBits(1);
									if(val!=0)
										v1=-v1;
								}
							}

							buffers.window[offset] = x1;
							buffers.window[offset+1] = y1;
							buffers.window[offset+2] = z1;
							buffers.window[offset+3] = v1;
							off += 4;
							offset += 4;
						}
					}
				}
			}
		}

		if(shift != 0)
		{
			// pos starts at the boundary of band part3Length and moves by each 5-bit step; each
			// amplitude is added away from zero, a value of 0 counting as negative. Start 100 with
			// steps 3 and 5 touches positions 103 and 108.
			int pos=states.bandOffsets[buffers.part3Length];

			for(int k=0;k<buffers.part2Length+1;k++)
			{
				pos+=buffers.blockLengths[k];
				if(buffers.window[pos]>0)
					buffers.window[pos]+=buffers.regionCounts[k];
				else
					buffers.window[pos]-=buffers.regionCounts[k];
			}
		}

		// Deinterleaves: within a group band b holds width values for each window in turn, so with
		// a two-window group and widths of 4, values 0..3 go to window 0 band 0, 4..7 to window 1
		// band 0 and 8..11 to window 0 band 1.
		offset = 0;
		int row = 0;
		for(int group=0;group<states.groupCount;group++)
		{
			int col=0;
			for(int sfb=0;sfb<states.bandCount;sfb++)
			{
				int width=states.bandOffsets[sfb+1]-states.bandOffsets[sfb];
				for(int w=0;w<states.groupLengths[group];w++)
				{
					for(int k=0;k<width;k++)
					{
						buffers.spectrum[w+row][k+col]=lookupSignedScale(buffers.window[offset]);
						offset++;
					}
				}
				col+=width;
			}
			row+=states.groupLengths[group];
		}
	}

	/**
	 * Reads filter data for reconstructSubbands and clears reconstructed so the filters run this
	 * frame. frameLength caps the filter order at 20 for long blocks of frame type 0, 12 for types
	 * 1 and 2 and 7 for short blocks; sampleRate gets the band cap from maxBandTable.
	 */
	private final void readScaleTables(final FrameState buffers, final ScaleFactorState info)
	{
		buffers.reconstructed = 0;

		if(info.mixedBlock != 2)
		{
			switch(this.frameType)
			{
				case 0:
					buffers.frameLength=20;
					break;
				case 1:
				case 2:
					buffers.frameLength=12;
					break;
			}
		}
		else
			buffers.frameLength=7;

		if(this.frameType==0 || this.frameType == 1)
		{
			if (info.mixedBlock != 2)
				buffers.sampleRate = maxBandTable[0][this.sampleRateIndex];
			else
				buffers.sampleRate = maxBandTable[1][this.sampleRateIndex];
		}
		else
		{
			if (info.mixedBlock != 2)
				buffers.sampleRate = maxBandTable[2][this.sampleRateIndex];
			else
				buffers.sampleRate = maxBandTable[3][this.sampleRateIndex];
		}

		// Per window: a filter count (2 bits long, 1 bit short), then if nonzero a resolution bit
		// pretab. Each filter has a band span cbWidth and an order cbStart; a nonzero order adds a
		// direction bit, a bit cbLimit that drops one bit per coefficient, and coefficients of 3 +
		// pretab - cbLimit bits, so pretab 1 with cbLimit 1 gives 3 bits.
		for(int i = 0; i < info.count;i++)
		{
			if(info.mixedBlock == 2)
				buffers.subblockGains[i] = this.readBits(1);
			else
				buffers.subblockGains[i] = this.readBits(2);

			if (buffers.subblockGains[i] != 0)
				buffers.pretab[i] = this.readBits(1);

			for(int j=0;j<buffers.subblockGains[i];j++)
			{
				if (info.mixedBlock == 2)
				{
					buffers.cbWidth[i][j]=this.readBits(4);
					buffers.cbStart[i][j]=this.readBits(3);
				}
				else
				{
					buffers.cbWidth[i][j]=this.readBits(6);
					buffers.cbStart[i][j]=this.readBits(5);
				}
				if(buffers.cbStart[i][j]!=0)
				{
					buffers.band[i][j] = this.readBits(1);
					buffers.cbLimit[i][j] = this.readBits(1);

					for(int k=0;k<buffers.cbStart[i][j];k++)
						buffers.hybrid[i][j][k] = this.readBits(3 + buffers.pretab[i] - buffers.cbLimit[i][j]);
				}
			}
		}
	}

	/**
	 * Fills data[index..limit) with nextRandom values and scales them to unit energy by dividing
	 * by the square root of their sum of squares: 3 and 4 become 0.6 and 0.8. xi advances, so the
	 * sequence continues across bands and frames.
	 */
	private final void fillNoiseVector(final float[] data, final int index, final int limit, final long[] xi)
	{
		float x = 0.0f;

		if(index!=limit)
		{
			float sum=(float)(1.0D/(Math.sqrt((limit-index))*1.239850262E9D));
		}

		for(int i=index;i<limit;i++)
		{
			data[i]=this.nextRandom(xi);
			x+=data[i]*data[i];
		}

		x=(float)(1.0D/Math.sqrt(x));

		for(int i=index;i<limit;i++)
			data[i]*=x;
	}

	/**
	 * Same as fillNoiseVector, writing row offset of a per-window matrix.
	 */
	private final void fillNoiseMatrix(final float[][] data, final int offset, final int index, final int limit, final long[] xi)
	{
		float x = 0.0f;

		if(index!=limit)
		{
			float sum=(float)(1.0D/(Math.sqrt((limit-index))*1.239850262E9D));
		}

		for(int i=index;i<limit;i++)
		{
			data[offset][i]=this.nextRandom(xi);
			x+=data[offset][i]*data[offset][i];
		}

		x=(float)(1.0D/Math.sqrt(x));
		for(int i=index;i<limit;i++)
			data[offset][i]*=x;
	}

	/**
	 * Builds the static tables if the class initializer has not; initTables is guarded, so this
	 * returns at once after the first build.
	 */
	@Override
	public void init()
	{
		initTables();
	}

	/**
	 * Stores frame type and sample rate index for later frames; rateIndex must be 0..11, the size
	 * of the per-rate tables. A channel count of 1, or of 2 and more, sets channelMode and
	 * sizeClass; other counts leave them unchanged.
	 */
	@Override
	public void configure(final int type, final int channels, final int extra, final int rateIndex)
	{
		this.frameType = type;
		this.sampleRateIndex = rateIndex;

		if (channels == 1)
		{
			this.channelMode = 0;
			this.sizeClass = 1;
		}
		else if (channels >= 2)
		{
			this.channelMode = 1;
			this.sizeClass = 5;
		}
	}

	/**
	 * Points the reader at stream starting at offset and resets the cache. max is stored as the
	 * index where refillBitCache stops loading, so it acts as an end position in stream, not a
	 * count from offset.
	 */
	private final void setInput (final byte[] stream, final int offset,final int max)
	{
		this.inputBytes = stream;
		this.bitIndex = offset;
		this.bitOffset = max;
		this.bitCount = 0;
		this.bitCache = 0L;
	}

	/**
	 * Shifts the cache left by 32 and puts the next four bytes, big-endian, in the low word. With
	 * fewer bytes left they are packed from the top of the word and zero-filled, so bytes AB CD
	 * become 0xABCD0000; with none left the word is all ones. The mask stops a negative int from
	 * sign-extending into the older bits.
	 */
	private final void refillBitCache ()
	{
		int rem = this.bitOffset - this.bitIndex;
		this.bitCache <<= 32;

		int i = 0;
		if(rem>=4)
			i=(this.inputBytes[this.bitIndex++])<<24
				|((this.inputBytes[this.bitIndex++]&0xff)<<16)
				|((this.inputBytes[this.bitIndex++]&0xff)<<8)
				|(this.inputBytes[this.bitIndex++]&0xff);
		else if (rem>0)
		{
			for(int j=0;j<4;j++)
			{
				i<<=8;
				if(rem!=0)
				{
					i|=(this.inputBytes[this.bitIndex++]&0xff);
					rem-=1;
				}
			}
		}
		else
			// past the end of input: pad with ones
			i|=-1;
		this.bitCache |= (i & ((long)-1 >>> 32));
		this.bitCount+=32;
	}

	/**
	 * powerTable[i][j] = gainBase[i]^(j - 100); with base 2^(1/4), j = 104 gives 2.
	 */
	private static final void initGainTable()
	{
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 256; j++) {
				powerTable[i][j] = (float)Math.pow(gainBase[i], (float)(j - 100));
			}
		}
	}

	/**
	 * Discards a byte run: a 4-bit count where 15 adds an 8-bit value minus 1, so the count
	 * reaches at most 15 + 255 - 1 = 269 bytes.
	 */
	private final void skipAncillaryData()
	{
		int val = this.readBits(4);

		if(val == 15)
			val += this.readBits(8)-1;

		for(int i = 0; i < val; i++)
			this.readBits(8);
	}

	/**
	 * Maps a sample rate index to its band boundary table, long when band is true and short
	 * otherwise; several indexes share tables, and an index outside 0..11 returns null.
	 */
	private static final int[] selectHuffmanTable(final int header, final boolean band)
	{
		int[] table = null;

		switch(header)
		{
			case 0:
			case 1:
				table = band ? huffTableZeroA :huffTableZeroB;
				break;
			case 2:
				table = band ? huffTableOneA : huffTableOneB;
				break;
			case 3:
			case 4:
				table = band ? huffTableTwoA : huffTableTwoB;
				break;
			case 5:
				table = band ? huffTableThreeA : huffTableTwoB;
				break;
			case 6:
			case 7:
				table = band ? huffTableFiveA : huffTableFiveB;
				break;
			case 8:
			case 9:
			case 10:
				table = band ? huffTableSevenA : huffTableSevenB;
				break;
			case 11:
				table = band ? huffTableElevenA : huffTableElevenB;
				break;
		}

		return table;
	}

	/**
	 * Unpacks two chars per code into {index, length, code bits}; the index is the code's position
	 * in the string and becomes the decoded value.
	 */
	private static final int[][] parseIntPairs(final String str)
	{
		int j = 0;
		int[][] theArray = new int[str.length()/2][3];

		for (int i = 0; i < theArray.length; i++)
		{
			theArray[i][0] = i;
			theArray[i][1] = (str.charAt(j++));
			theArray[i][2] = (str.charAt(j++));
		}

		return theArray;
	}

	/**
	 * Like parseIntPairs but with a 32-bit code built from two chars, high one first: 0x0001 and
	 * 0xfff0 give 0x1fff0.
	 */
	private static final int[][] parseIntTriples(final String str)
	{
		int j = 0;
		int[][] theArray = new int[str.length()/3][3];

		for (int i = 0; i < theArray.length; i++)
		{
			theArray[i][0] = i;
			theArray[i][1] = (str.charAt(j++));
			theArray[i][2] = ((str.charAt(j++)<<16)+str.charAt(j++));
		}

		return theArray;
	}

	/**
	 * Reads one count-prefixed table starting at slots[0] and leaves slots[0] just past it for the
	 * next call.
	 */
	private static final int[] parseTable (final String str, final int[] slots)
	{
		int j = slots[0];
		final int[] theArray = new int[str.charAt(j++)];
		for (int i = 0; i < theArray.length; i++) theArray[i] = str.charAt(j++);

		slots[0] = j;
		return theArray;
	}

	/**
	 * Copies array.length chars starting at j into array and returns the index after the last one
	 * read.
	 */
	private static final int fillTable(final int[] array, final String str, int j)
	{
		for (int i = 0; i < array.length; i++)
			array[i] = str.charAt(j++);

		return j;
	}

    private static final int[] bandLimits2 = { 12, 12, 12, 14, 14, 14, 15, 15, 15, 15, 15, 15 };

    // builds the twelve Huffman roots and then their lookup tables
    private static final void initLookupStrings()
    {
        // Codebook 0 is packed as triples with 32-bit codes, books 1 to 11 as pairs; bandCounts
        // must already be set.
        huffmanRoots[0] = buildHuffmanTree(parseIntTriples(huffmanCodebooks[0]),
                bandCounts[0]);
        huffmanRoots[1] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[1]),
                bandCounts[1]);
        huffmanRoots[2] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[2]),
                bandCounts[2]);
        huffmanRoots[3] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[3]),
                bandCounts[3]);
        huffmanRoots[4] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[4]),
                bandCounts[4]);
        huffmanRoots[5] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[5]),
                bandCounts[5]);
        huffmanRoots[6] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[6]),
                bandCounts[6]);
        huffmanRoots[7] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[7]),
                bandCounts[7]);
        huffmanRoots[8] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[8]),
                bandCounts[8]);
        huffmanRoots[9] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[9]),
                bandCounts[9]);
        huffmanRoots[10] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[10]),
                bandCounts[10]);
        huffmanRoots[11] = buildHuffmanTree(parseIntPairs(huffmanCodebooks[11]),
                bandCounts[11]);

        // Lookup tables are built after every tree exists.
        for (int i = 0; i < 12; i++)
            buildHuffmanTable(i);
    }

    private float[][] outputBuffers = null; //imdct output, one buffer per window

    /**
     * Returns the next n bits without consuming them, refilling first if fewer than n are held.
     * Unread bits are the low bitCount bits of the cache, so shifting left by 64 - bitCount drops
     * consumed bits and the unsigned shift right by 64 - n keeps the top n; with bitCount 10 and n
     * 3 this returns cache bits 9 to 7.
     */
    private final int peekBits(int n) {
        if (bitCount < n)
            refillBitCache();
        return ((int)(bitCache << (64 - bitCount) >>> (64 - n)));
    }

    /**
     * Adds the saved second half of the previous frame to the first 1024 samples of this one,
     * rounds them into block.pcm, and saves this frame's second half. flip alternates the history
     * between its two 1024-float halves, the half written now being the one read next call, so
     * each buffer must get exactly one call per frame in order.
     */
    private final void overlapAndRound(float[] v, ChannelBuffer block) {
        float[] t = block.history;
        short[] out = block.pcm;
        int i;

        if (block.flip == 0) {
            for (i = 0; i < 1024; i+=2) {
                // Adding 32768.5, truncating and subtracting 32768 rounds to nearest with halves
                // up for inputs above -32768.5, since truncation then acts on a positive value:
                // -1.7 gives 32766.8, then 32766, then -2.
                int a = (int)(t[i] + v[i] + 32768.5) - 32768;
                int b = (int)(t[i+1] + v[i+1] + 32768.5) - 32768;
                out[i] = clampToShort(a);
                out[i+1] = clampToShort(b);
                t[i+1024] = v[i+1024];
                t[i+1025] = v[i+1025];
            }
            block.flip = 1;
        } else {
            for (i = 0; i < 1024; i+=2) {
                int a = (int)(t[i+1024] + v[i] + 32768.5) - 32768;
                int b = (int)(t[i+1025] + v[i+1] + 32768.5) - 32768;
                out[i] = clampToShort(a);
                out[i+1] = clampToShort(b);
                t[i] = v[i+1024];
                t[i+1] = v[i+1025];
            }
            block.flip = 0;
        }
    }

    /**
     * For each 8-bit pattern, walks the tree from the top bit and stops at the first node whose
     * value is not -1; every pattern sharing a short code's prefix gets its entry, so a 2-bit code
     * 01 fills all 64 patterns 01xxxxxx with length 2. If no code ends within 8 bits, j ends at 8,
     * -1 is stored and the node reached is kept for decodeHuffman.
     */
    private static final void buildHuffmanTable(int t) {
        for (int i = 0; i < 256; i++) {       //check all entries
            HuffmanNode r = huffmanRoots[t];  //reference to root
            int j;
            for (j = 0; j < 8; j++) {         //check each bit that we will use to index into the table
                int b = (i >> 7 - j) & 1;     //pick a bit & pull along a branch
                r = r.children[b];
                if (r.value != -1)
                    break;
            }
            huffmanValues[t][i] = r.value;    //store value
            huffmanLengths[t][i] = j + 1;     //store length
            huffNodes[t][i] = r;
        }
    }

    /**
     * Builds sine and Kaiser-Bessel derived windows of 2048 and 256 samples, assembles the long,
     * transition and short window families from them, then fills cosTable.
     */
    private static final void initWindows() {
        int i;
        int n;
        float[] kbd_long = new float[2048];
        float[] sin_long = new float[2048];
        float[] kbd_short = new float[256];
        float[] sin_short= new float[256];

        // Generate windows.
        {
            // KBD: each first-half sample is the square root of the running kernel sum over the
            // sum across 0..N/2, mirrored into the second half, so the window rises from near 0
            // toward 1.
            n = 2048;
            double d = 0;
            for (i = 0; i <= n/2; i++) d += kaiserWindowValue(i,n);
            double sum = 0;
            for (i = 0; i < n/2; i++) {
                sum += kaiserWindowValue(i,n);
                kbd_long[i] = (float) Math.sqrt(sum/d);
                kbd_long[n-i-1] = kbd_long[i];
            }
        }

        // Sine window sin(pi (n + 0.5) / N).
        for (int j1 = 0; j1 < 2048; j1++)
         sin_long[j1] = (float) Math.sin(Math.PI/2048* ((float)j1 + 0.5));

        {
            n = 256;
            double d = 0;
            for (i = 0; i <= n/2; i++) d += kaiserWindowValue(i,n);
            double sum = 0;
            for (i = 0; i < n/2; i++) {
                sum += kaiserWindowValue(i,n);
                kbd_short[i] = (float) Math.sqrt(sum/d);
                kbd_short[n-i-1] = kbd_short[i];
            }
        }
        for (int j1 = 0; j1 < 256; j1++)
         sin_short[j1] = (float) Math.sin(Math.PI/256* ((float)j1 + 0.5));

        // windowLeft: the first index picks the rising half (0 sine, 1 KBD) and the second the
        // falling half.
        float[] window_sine_left_long = windowLeft[0][0];
        float[] window_sine_right_long = windowLeft[0][1];
        float[] window_kbd_left_long = windowLeft[1][0];
        float[] window_kbd_right_long = windowLeft[1][1];
        for (int j1= 0; j1 < 1024; j1++) {
         window_sine_left_long[j1] = sin_long[j1];
         window_sine_right_long[j1] = sin_long[j1];
         window_kbd_left_long[j1] = kbd_long[j1];
         window_kbd_right_long[j1] = kbd_long[j1];
        }
        for (int j1 = 1024; j1 < 2048; j1++) {
         window_sine_left_long[j1] = sin_long[j1];
         window_sine_right_long[j1] = kbd_long[j1];
         window_kbd_left_long[j1] = sin_long[j1];
         window_kbd_right_long[j1] = kbd_long[j1];
        }

        // Long rise, flat top, short fall.
        float[] window_sine_left_short = windowRight[0][0];
        float[] window_sine_right_short = windowRight[0][1];
        float[] window_kbd_left_short = windowRight[1][0];
        float[] window_kbd_right_short = windowRight[1][1];
        for (int j1 = 1024; j1 < 1472; j1++) {
         window_sine_left_short[j1] = 1.000000000000000000000e+00F;
         window_sine_right_short[j1] = 1.000000000000000000000e+00F;
         window_kbd_left_short[j1] = 1.000000000000000000000e+00F;
         window_kbd_right_short[j1] = 1.000000000000000000000e+00F;
        }
        for (int j1 = 1600; j1 < 2048; j1++) {
         window_sine_left_short[j1] = 0;
         window_sine_right_short[j1] = 0;
         window_kbd_left_short[j1] = 0;
         window_kbd_right_short[j1] = 0;
        }
        for (int j1 = 0; j1 < 1024; j1++) {
         window_sine_left_short[j1] = sin_long[j1];
         window_sine_right_short[j1] = sin_long[j1];
         window_kbd_left_short[j1] = kbd_long[j1];
         window_kbd_right_short[j1] = kbd_long[j1];
        }
        for (int j1 = 1472; j1 < 1600; j1++) {
         window_sine_left_short[j1] = sin_short[j1+128-1472];
         window_sine_right_short[j1] = kbd_short[j1+128-1472];
         window_kbd_left_short[j1] = sin_short[j1+128-1472];
         window_kbd_right_short[j1] = kbd_short[j1+128-1472];
        }

        // Short rise, flat top, long fall.
        window_sine_left_long  = overlapBuffer[0][0];
        window_sine_right_long = overlapBuffer[0][1];
        window_kbd_left_long   = overlapBuffer[1][0];
        window_kbd_right_long  = overlapBuffer[1][1];
        for (int j1 = 0; j1 < 448; j1++) {
         window_sine_left_long[j1] = 0;
         window_sine_right_long[j1] = 0;
         window_kbd_left_long[j1] = 0;
         window_kbd_right_long[j1] = 0;
        }
        for (int j1 = 576; j1 < 1024; j1++) {
         window_sine_left_long[j1] = 1.000000000000000000000e+00F;
         window_sine_right_long[j1] = 1.000000000000000000000e+00F;
         window_kbd_left_long[j1] = 1.000000000000000000000e+00F;
         window_kbd_right_long[j1] = 1.000000000000000000000e+00F;
        }
        for (int j1 = 448,j2=0; j1 < 576; j1++, j2++) {
         window_sine_left_long[j1] = sin_short[j2];
         window_sine_right_long[j1] = sin_short[j2];
         window_kbd_left_long[j1] = kbd_short[j2];
         window_kbd_right_long[j1] = kbd_short[j2];
        }
        for (int j1 = 1024; j1 < 2048; j1++) {
         window_sine_left_long[j1] = sin_long[j1];
         window_sine_right_long[j1] = kbd_long[j1];
         window_kbd_left_long[j1] = sin_long[j1];
         window_kbd_right_long[j1] = kbd_long[j1];
        }
        // shortWindow uses the same [rise][fall] layout at 256 samples.
        float[] window_sine_left_short_overlap = shortWindow[0][0];
        float[] window_sine_right_short_overlap = shortWindow[0][1];
        float[] window_kbd_left_short_overlap  = shortWindow[1][0];
        float[] window_kbd_right_short_overlap = shortWindow[1][1];
        for (int j1 = 0; j1 < 128; j1++) {
         window_sine_left_short_overlap[j1] = sin_short[j1];
         window_sine_right_short_overlap[j1] = sin_short[j1];
         window_kbd_left_short_overlap[j1] = kbd_short[j1];
         window_kbd_right_short_overlap[j1] = kbd_short[j1];
        }
        for (int j1 = 128; j1 < 256; j1++) {
         window_sine_left_short_overlap[j1] = sin_short[j1];
         window_sine_right_short_overlap[j1] = kbd_short[j1];
         window_kbd_left_short_overlap[j1] = sin_short[j1];
         window_kbd_right_short_overlap[j1] = kbd_short[j1];
        }

        for (int j1 = 0; j1 < 256; j1++) {
         shortOverlap[0][j1] = sin_short[j1];
         shortOverlap[1][j1] = kbd_short[j1];
        }

        // cosTable[j][k] = cos(pi (2k + 1) / 2^(j + 1)) for sizes 2^j up to 2048; row 1 holds
        // cos(pi/4) and cos(3pi/4).
        for (int j1 = 1; j1 < 12; j1++) {
         for (int j6 = 0; j6 < (1 << j1); j6++) {
          cosTable[j1][j6] = (float) Math.cos(((Math.PI / (2.0*(1<<j1))) * (2.0*j6+1.0)));
         }
        }
    }

    /**
     * Splits each codeword index into its values as digits of base b. Unsigned books use b =
     * largest magnitude + 1 with offset 0; signed ones use b = 2 * largest + 1 and subtract the
     * offset, so values run from -largest to largest.
     */
    private static final void initUnpackTables() {
        int i, j, v;
        int b, off;
        String bandSizes = "\0\1\1\2\2\4\4\7\7\14\14\20";

        int[] bandSizesT = new int[bandSizes.length()];

        fillTable(bandSizesT, bandSizes, 0);

        for (i = 1; i < 5; i++) {
            if (blockTypeMap[i] != 0) {
                b = bandSizesT[i]+1;  // Number of possible entries.
                off = 0;
            } else {
                b = 2*bandSizesT[i]+1;  // Number of possible entries.
                off = bandSizesT[i];
            }
            // Four digits, most significant first: with b = 3 and offset 1, index 50 = 1*27 + 2*9
            // + 1*3 + 2 gives 0, 1, 0, 1.
            for (j = 0; j <= bandCounts[i]; j++) {
                v = j;
                huffmanValuesA[i-1][j] = v / (b*b*b) - off;
                v -= (huffmanValuesA[i-1][j]+off) * (b*b*b);
                huffmanValuesB[i-1][j] = v / (b*b) - off;
                v -= (huffmanValuesB[i-1][j]+off) * (b*b);
                huffmanValuesC[i-1][j] = v / b - off;
                v -= (huffmanValuesC[i-1][j]+off) * b;
                huffmanValuesD[i-1][j] = v - off;
            }
        }

        for (i = 5; i <= 11; i++) {
            if (blockTypeMap[i] != 0) {
                b = bandSizesT[i]+1;  // Number of possible entries.
                off = 0;
            } else {
                b = 2*bandSizesT[i]+1;  // Number of possible entries.
                off = bandSizesT[i];
            }
            // Two digits, x = index / b and y = index % b, minus the offset: with b = 17 and no
            // offset, index 288 gives 16 and 16.
            for (j = 0; j <= bandCounts[i]; j++) {
                v = j;
                huffmanValuesE[i-5][j] = v / b - off;
                v -= (huffmanValuesE[i-5][j]+off) * b;
                huffmanValuesF[i-5][j] = v - off;
            }
        }
    }

    private static final void initPow43Table() {
        for (int i = 0; i < 8192; i++)
            magnitudeTable[i] = (float)Math.pow((float)(i), 1.3333333333333333);
    }

    private static final void initPow2Table() {
        for (int i = 0; i < 256; i++)
            gainTable[i] = (float)Math.pow (2, 0.25 * (i - 100));
    }

    /**
     * Row j serves resolution j + 3: entries i = 0..15 hold sin((i - 8) / f), where f = (2^(j+2) +
     * 0.5) / (pi/2) for i below 8 and (2^(j+2) - 0.5) / (pi/2) otherwise. For row 0, i = 9 gives
     * sin(pi/7), about 0.434.
     */
    private static final void initSinTable() {
        for (int j = 0; j <= 1; j++) {
            float fm = (float)(((1 << ((j + 3) - 1)) - 0.5) / (Math.PI/2));
            float fp = (float)(((1 << ((j + 3) - 1)) + 0.5) / (Math.PI/2));
            for (int i = 0; i < 16; i++)
                imdctWindow[j][i] = (float)Math.sin((i-8) / (i<8 ? fp : fm));
        }
    }

    // Each entry of codes is {value, code length, code bits}.
    private static final HuffmanNode buildHuffmanTree(int[][] codes, int last) {
        // Walks each code from its top bit, creating nodes as needed, and sets value and length on
        // the last node; only entries 0..last are used. A 3-bit code 101 follows children 1, 0, 1.
        HuffmanNode root = new HuffmanNode();
        for (int k = 0; k <= last; k++) {
            int[] code = codes[k];
            HuffmanNode node = root;
            for (int bit = 0; bit < code[1]; bit++) {
                int dir = code[2] >> code[1] - bit - 1 & 1;
                if (node.children[dir] == null) {
                    HuffmanNode child = new HuffmanNode();
                    node.children[dir] = child;
                }
                node = node.children[dir];
                if (bit == code[1] - 1) {
                    node.value = code[0];
                    node.codeLength = code[1];
                }
            }
        }
        return root;
    }

    /**
     * Inverse-transforms each window of the frame and windows the result into s.samples, 2048
     * values. ch is this element's previous shape and picks the rising half; si.tableSelect picks
     * the falling half. Long block types multiply one 2048-sample transform by the window for
     * their type.
     */
    private final void applyWindow(FrameState s, ScaleFactorState si, int ch){
        float[][] x = outputBuffers;
        int n = (si.mixedBlock == 2 ? 256 : 2048);

        for( int band=0; band<si.count; band++ )
            imdct(s.spectrum[band],x[band],n);

        float[] out = s.samples;
        float[] window;

        switch (si.mixedBlock) {
        case 0:
            window = windowLeft[ ch ] [ si.tableSelect ];
            for (int i = 0; i < n; i++) {
                out[i] = window[i] * x[0][i];
            }
            break;
        case 1:
            window = windowRight[ ch ] [ si.tableSelect ];
            for (int i = 0; i < n; i++) {
                out[i] = window[i] * x[0][i];
            }
            break;
        // Eight 256-sample short windows start at 448 and step by 128, each overlapping half of
        // its neighbour: 704..831 sums the fall of window 1 and the rise of window 2. Window 0
        // rises with shortWindow to match the previous frame, the rest use shortOverlap; samples
        // outside 448..1599 are zero, as the transition windows expect.
        case 2:
            window = shortWindow[ ch ][ si.tableSelect ];
            float[] win = shortOverlap[ si.tableSelect ];
            for (int i = 0; i < 448; i++)
                out[i] = 0;

            for (int i = 0, k = 448; k < 576; i++, k++)
                out[k] = x[0][i] * window[i];
            for (int i = 128, j = 0, k = 576; k < 704; i++, j++, k++)
                out[k] = x[0][i] * window[i] + x[1][j] * win[j];
            for (int i = 128, j = 0, k = 704; k < 832; i++, j++, k++)
                out[k] = x[1][i] * win[i] + x[2][j] * win[j];
            for (int i = 128, j = 0, k = 832; k < 960; i++, j++, k++)
                out[k] = x[2][i] * win[i] + x[3][j] * win[j];
            for (int i = 128, j = 0, k = 960; k < 1088; i++, j++, k++)
                out[k] = x[3][i] * win[i] + x[4][j] * win[j];
            for (int i = 128, j = 0, k = 1088; k < 1216; i++, j++, k++)
                out[k] = x[4][i] * win[i] + x[5][j] * win[j];
            for (int i = 128, j = 0, k = 1216; k < 1344; i++, j++, k++)
                out[k] = x[5][i] * win[i] + x[6][j] * win[j];
            for (int i = 128, j = 0, k = 1344; k < 1472; i++, j++, k++)
                out[k] = x[6][i] * win[i] + x[7][j] * win[j];
            for (int i = 128, k = 1472; k < 1600; i++, k++)
                out[k] = x[7][i] * win[i];
            for (int k = 1600; k < 2048; k++)
                out[k] = 0;
            break;
        case 3:
            window = overlapBuffer[ ch ] [ si.tableSelect ];
            for (int i = 0; i < n; i++) {
                out[i] = window[i] * x[0][i];
            }
            break;
        default:
            break;
        }
    }

    /**
     * Linear congruential step seed * 1103515245 + 12345, wrapping in 64 bits; the low 32 bits are
     * returned as a signed value.
     */
    private final long nextRandom(long[] r1) {
        r1[0] = r1[0] * 1103515245L + 12345L;
        return (int) r1[0];
    }

    /**
     * Parses a coupling element: tag, a flag kept in bitrate, a 3-bit target count minus one, and
     * per target a pair flag, the target tag and for pairs two flags choosing left, right or both.
     * Then come the sign mode (remaining), the 2-bit gain step (counter), the element's own
     * channel data and its gain lists.
     */
    private final void readChannelHeader(){
        int fl = readBits(4);
        couplingSlotByTag[fl] = couplingCount;
        couplingCount++;
        // The tag map and count are updated before the capacity check; decodeFrame resets both at
        // the start of the next frame.
        if(couplingCount > 1){
            throw new ArrayIndexOutOfBoundsException();
        }

        ChannelState cs = couplingStates[ couplingSlotByTag[fl] ];
        cs.tag = fl;

        cs.bitrate = readBit();
        cs.mode = readBits( 3 );

        cs.bandIndex = 0;
        // bandIndex ends as the number of gain lists, one per target plus one for a pair with both
        // flags set: two targets, the first such a pair, give 3.
        for( int i=0; i<cs.mode+1; i++ ){
            cs.bandIndex++;
            cs.bandWidths[i] = readBit();
            cs.targetTags[i] = readBits(4);
            if(cs.bandWidths[i] != 0 ){
                cs.sfLength[i] = readBit();
                cs.sfDefault[i] = readBit();
            }
            if (cs.sfLength[i] != 0 && cs.sfDefault[i] != 0){
                cs.bandIndex++;
            }
        }

        cs.offset = readBit();
        cs.remaining = readBit();

        cs.counter = readBits( 2 );

        readGranuleInfo(cs.frame, 0, null);
        configureLayout(cs.frame.layout);

        // List 0 never carries values: with bitrate set its common gain is 0, otherwise its
        // per-band gains are 0. Later lists read a 1-bit partLength unless bitrate forces a common
        // gain; a common gain is one Huffman delta, otherwise one delta is read per band with a
        // nonzero codebook in every group.
        for( int i=0; i<cs.bandIndex; i++ ){
            int constant;

            if(cs.bitrate != 0){
                constant = 1;
            }else if(i == 0){
                constant = 0;
                cs.partLength[0] = 0;
            }else{
                constant = cs.partLength[i] = readBit();
            }

            if(constant == 0) {
                for(int j=0; j<cs.frame.layout.groupCount; j++){
                    for(int k=0; k<cs.frame.layout.region0; k++){
                        if (cs.frame.scalefac[j][k] != 0) {
                            if(i == 0) {
                                cs.prevXr[0][j][k] = 0;
                            }else {
                                cs.prevXr[i][j][k] = decodeHuffman(0) - 60;
                            }
                        }
                    }
                }
            }else{
                if(i == 0){
                    cs.partIndex[0] = 0;
                }else{
                    cs.partIndex[i] = decodeHuffman(0) - 60;
                }
            }
        }
    }

   /**
    * Noise seeds for pair elements: A for the left channel, B for the right.
    */
   private long[] bandBufferA = null;
   private long[] bandBufferB = null;
   private int blockCounter = 0;
   /**
    * Indexed by coefficient width - 2, for widths 2 to 4: the mask tests the top bit and the
    * extension sets every higher bit, so the 3-bit value 101 (5) becomes -3.
    */
   public int[] signMasks = new int[]{2, 4, 8};
   public int[] signExtensions = new int[]{-4, -8, -16};

   // Bands coded with codebook 13 are filled with generated values scaled by 2^(energy / 4).
   private final void readGranule() {
      // Parses a channel pair and applies scale factors, noise and stereo processing to both
      // spectra. With a common window both channels share one layout read here, and a 2-bit mask
      // mode chooses where mid/side applies: 1 reads one bit per group and band, 2 applies it to
      // every band.
      int[][] noiseEnergiesLeft = new int[8][53];
      int[][] noiseEnergiesRight = new int[8][53];
      ++this.blockCounter;
      int tag = this.readBits(4);
      // Two pairs fit per frame; a third throws ArrayIndexOutOfBoundsException.
      this.pairSlotByTag[tag] = this.pairSlotCount;
      ++this.pairSlotCount;
      if(this.pairSlotCount > 2) {
         throw new ArrayIndexOutOfBoundsException();
      } else {
         ChannelPairState pair = this.pairSlots[this.pairSlotByTag[tag]];
         FrameState right = pair.rightFrame;
         FrameState left = pair.leftFrame;
         ScaleFactorState info = pair.sharedInfo;
         pair.tag = tag;
         pair.commonWindow = this.readBit();
         pair.stereoMaskMode = 0;
         if(pair.commonWindow != 0) {
            this.readFrameHeader(info);
            this.configureLayout(info);
            pair.stereoMaskMode = this.readBits(2);
            if(pair.stereoMaskMode == 1) {
               int maskGroup = 0;

               while(maskGroup < info.groupCount) {
                  int maskBand = 0;

                  while(true) {
                     if(maskBand < info.region0) {
                        pair.stereoMask[maskGroup][maskBand] = this.readBit();
                        ++maskBand;
                        continue;
                     }

                     ++maskGroup;
                     break;
                  }
               }
            }
         }

         // Both channels receive commonWindow, so with a common window they copy the shared layout
         // rather than reading their own header.
         this.readGranuleInfo(left, pair.commonWindow, info);
         this.readGranuleInfo(right, pair.commonWindow, info);
         // Running noise offsets per channel start at gain - 346, as in applyScaleFactors, and
         // grow once per group and band at the group's first window.
         int leftEnergy = left.gain + -90 + -256;
         int rightEnergy = right.gain + -90 + -256;
         if(pair.commonWindow != 0) {
            boolean leftFlag = false;
            boolean rightFlag = false;
            int groupStart = 0;

            for(int group = 0; group < info.groupCount; ++group) {
               for(int band = 0; band < info.region0; ++band) {
                  for(int win = groupStart; win < groupStart + info.groupLengths[group]; ++win) {
                     int direction = codeToSign(right.scalefac[group][band]);
                     float diff;
                     int bandWidth;
                     // Mid/side applies when the mask allows it, the right band is not
                     // direction-coded, and both bands are noise or neither is.
                     if(pair.stereoMaskMode >= 1 && direction == 0 && (pair.stereoMask[group][band] != 0 || pair.stereoMaskMode == 2) && (left.scalefac[group][band] == 13) == (right.scalefac[group][band] == 13)) {
                        // Both noise: the left band is filled once and the right band gets those
                        // same unit-energy values times its own gain, so both channels carry the
                        // same noise shape.
                        if(left.scalefac[group][band] == 13) {
                           if(win == groupStart) leftEnergy += left.noiseEnergyDeltas[group][band];
                           noiseEnergiesLeft[group][band] = leftEnergy;
                           if(win == groupStart) rightEnergy += right.noiseEnergyDeltas[group][band];
                           noiseEnergiesRight[group][band] = rightEnergy;
                           bandWidth = info.bandOffsets[band + 1] - info.bandOffsets[band];
                           fillNoiseVector(left.spectrum[win], left.layout.bandOffsets[band], left.layout.bandOffsets[band + 1], this.bandBufferA);
                           float leftGain = (float)Math.pow(2.0D, 0.25D * (double)((float)noiseEnergiesLeft[group][band]));
                           float rightGain = (float)Math.pow(2.0D, 0.25D * (double)((float)noiseEnergiesRight[group][band]));

                           for(int i = info.bandOffsets[band]; i < info.bandOffsets[band + 1]; ++i) {
                              right.spectrum[win][i] = rightGain * left.spectrum[win][i];
                              float[] row = left.spectrum[win];
                              row[i] *= leftGain;
                           }
                        } else {
                           // Mid/side: left becomes sum, right becomes difference.
                           for(int i = info.bandOffsets[band]; i < info.bandOffsets[band + 1]; ++i) {
                              // Each channel is scaled by its own gain before the sum and
                              // difference are formed: 3 and 1 become 4 and 2.
                              float[] row = left.spectrum[win];
                              row[i] *= gainTable[left.scaleFactors[group][band]];
                              row = right.spectrum[win];
                              row[i] *= gainTable[right.scaleFactors[group][band]];
                              diff = left.spectrum[win][i] - right.spectrum[win][i];
                              float[] sumRow = left.spectrum[win];
                              sumRow[i] += right.spectrum[win][i];
                              right.spectrum[win][i] = diff;
                           }
                        }
                        continue;
                     }

                     // Direction-coded right band: it is rebuilt from the left channel's unscaled
                     // values with scale factor left - prevSf clamped to 0..255, before the left
                     // value is scaled in the same pass. In mask mode 1 a set mask bit flips the
                     // direction from +1 to -1.
                     if(direction != 0) {
                        int sign = pair.stereoMaskMode != 1?direction:direction * (1 - 2 * pair.stereoMask[group][band]);
                        right.scaleFactors[group][band] = left.scaleFactors[group][band] - right.prevSf[group][band];
                        if(right.scaleFactors[group][band] < 0) {
                           right.scaleFactors[group][band] = 0;
                        }

                        if(right.scaleFactors[group][band] > 255) {
                           right.scaleFactors[group][band] = 255;
                        }

                        if(left.scaleFactors[group][band] < 0) {
                           left.scaleFactors[group][band] = 0;
                        }

                        if(left.scaleFactors[group][band] > 255) {
                           left.scaleFactors[group][band] = 255;
                        }

                        if(left.scalefac[group][band] == 13) {
                           if(win == groupStart) leftEnergy += left.noiseEnergyDeltas[group][band];
                           noiseEnergiesLeft[group][band] = leftEnergy;
                           bandWidth = info.bandOffsets[band + 1] - info.bandOffsets[band];
                           fillNoiseVector(left.spectrum[win], left.layout.bandOffsets[band], left.layout.bandOffsets[band + 1], this.bandBufferA);
                           float leftGain = (float)Math.pow(2.0D, 0.25D * (double)((float)noiseEnergiesLeft[group][band]));

                           for(int i = info.bandOffsets[band]; i < info.bandOffsets[band + 1]; ++i) {
                              right.spectrum[win][i] = (float)sign * gainTable[right.scaleFactors[group][band]] * left.spectrum[win][i];
                              float[] row = left.spectrum[win];
                              row[i] *= leftGain;
                           }
                        } else {
                           for(int i = info.bandOffsets[band]; i < info.bandOffsets[band + 1]; ++i) {
                              right.spectrum[win][i] = (float)sign * gainTable[right.scaleFactors[group][band]] * left.spectrum[win][i];
                              float[] row = left.spectrum[win];
                              row[i] *= gainTable[left.scaleFactors[group][band]];
                           }
                        }
                        continue;
                     }

                     // No joint coding: each channel is scaled on its own, by noise gain or
                     // gainTable.
                     if(left.scalefac[group][band] == 13) {
                        if(win == groupStart) leftEnergy += left.noiseEnergyDeltas[group][band];
                        noiseEnergiesLeft[group][band] = leftEnergy;
                        bandWidth = info.bandOffsets[band + 1] - info.bandOffsets[band];
                        fillNoiseVector(left.spectrum[win], left.layout.bandOffsets[band], left.layout.bandOffsets[band + 1], this.bandBufferA);
                        float leftGain = (float)Math.pow(2.0D, 0.25D * (double)((float)noiseEnergiesLeft[group][band]));

                        for(int i = info.bandOffsets[band]; i < info.bandOffsets[band + 1]; ++i) {
                           float[] row = left.spectrum[win];
                           row[i] *= leftGain;
                        }
                     } else {
                        for(int i = info.bandOffsets[band]; i < info.bandOffsets[band + 1]; ++i) {
                           float[] row = left.spectrum[win];
                           row[i] *= gainTable[left.scaleFactors[group][band]];
                        }
                     }

                     if(right.scalefac[group][band] == 13) {
                        if(win == groupStart) rightEnergy += right.noiseEnergyDeltas[group][band];
                        noiseEnergiesRight[group][band] = rightEnergy;
                        bandWidth = info.bandOffsets[band + 1] - info.bandOffsets[band];
                        fillNoiseVector(right.spectrum[win], info.bandOffsets[band], info.bandOffsets[band + 1], this.bandBufferB);
                        float rightGain = (float)Math.pow(2.0D, 0.25D * (double)((float)noiseEnergiesRight[group][band]));

                        for(int i = info.bandOffsets[band]; i < info.bandOffsets[band + 1]; ++i) {
                           float[] row = right.spectrum[win];
                           row[i] *= rightGain;
                        }
                     } else {
                        for(int i = info.bandOffsets[band]; i < info.bandOffsets[band + 1]; ++i) {
                           float[] row = right.spectrum[win];
                           row[i] *= gainTable[right.scaleFactors[group][band]];
                        }
                     }
                  }
               }

               groupStart += info.groupLengths[group];
            }

         } else {
            // Without a common window each channel has its own layout, so each is processed with
            // its own group and band counts.
            int groupStart = 0;

            for(int group = 0; group < left.layout.groupCount; ++group) {
               for(int band = 0; band < left.layout.region0; ++band) {
                  for(int win = groupStart; win < groupStart + left.layout.groupLengths[group]; ++win) {
                     if(left.scalefac[group][band] == 13) {
                        if(win == groupStart) leftEnergy += left.noiseEnergyDeltas[group][band];
                        noiseEnergiesLeft[group][band] = leftEnergy;
                        int bandWidth = left.layout.bandOffsets[band + 1] - left.layout.bandOffsets[band];
                        fillNoiseVector(left.spectrum[win], left.layout.bandOffsets[band], left.layout.bandOffsets[band + 1], this.bandBufferA);
                        float leftGain = (float)Math.pow(2.0D, 0.25D * (double)((float)noiseEnergiesLeft[group][band]));

                        for(int i = left.layout.bandOffsets[band]; i < left.layout.bandOffsets[band + 1]; ++i) {
                           float[] row = left.spectrum[win];
                           row[i] *= leftGain;
                        }
                     } else {
                        for(int i = left.layout.bandOffsets[band]; i < left.layout.bandOffsets[band + 1]; ++i) {
                           float[] row = left.spectrum[win];
                           row[i] *= gainTable[left.scaleFactors[group][band]];
                        }
                     }
                  }
               }

               groupStart += left.layout.groupLengths[group];
            }

            groupStart = 0;

            for(int group = 0; group < right.layout.groupCount; ++group) {
               for(int band = 0; band < right.layout.region0; ++band) {
                  for(int win = groupStart; win < groupStart + right.layout.groupLengths[group]; ++win) {
                     if(right.scalefac[group][band] == 13) {
                        if(win == groupStart) rightEnergy += right.noiseEnergyDeltas[group][band];
                        noiseEnergiesRight[group][band] = rightEnergy;
                        int bandWidth = right.layout.bandOffsets[band + 1] - right.layout.bandOffsets[band];
                        fillNoiseVector(right.spectrum[win], right.layout.bandOffsets[band], right.layout.bandOffsets[band + 1], this.bandBufferB);
                        float rightGain = (float)Math.pow(2.0D, 0.25D * (double)((float)noiseEnergiesRight[group][band]));

                        for(int i = right.layout.bandOffsets[band]; i < right.layout.bandOffsets[band + 1]; ++i) {
                           float[] row = right.spectrum[win];
                           row[i] *= rightGain;
                        }
                     } else {
                        for(int i = right.layout.bandOffsets[band]; i < right.layout.bandOffsets[band + 1]; ++i) {
                           float[] row = right.spectrum[win];
                           row[i] *= gainTable[right.scaleFactors[group][band]];
                        }
                     }
                  }
               }

               groupStart += right.layout.groupLengths[group];
            }

         }
      }
   }

   /**
    * Skips a data element: a 4-bit tag, an align flag, an 8-bit count where 255 adds another 8-bit
    * value (up to 510 bytes), byte alignment when flagged, then the bytes, which are stored in a
    * local array dropped on return.
    */
   private final void skipAncillary() {
      byte[] data = new byte[4000];
      this.readBits(4);
      int alignFlag = this.readBit();
      int count = this.readBits(8);
      if(count == 255) {
         int extra = this.readBits(8);
         count += extra;
      }

      if(alignFlag != 0) {
         this.alignToByte();
      }

      int index = 0;

      while(true) {
         if(index >= count) {
            return;
         }

         int value = this.readBits(8);
         data[index] = (byte)value;
         ++index;
      }
   }

   /**
    * Parses the one element kept in singleSlots (id 3): tag, channel data, then scale factors; a
    * second such element in a frame throws ArrayIndexOutOfBoundsException.
    */
   private final void readTrailerBlock() {
      int tag = this.readBits(4);
      this.singleSlotByTag[tag] = this.singleSlotCount;
      ++this.singleSlotCount;
      if(this.singleSlotCount > 1) {
         throw new ArrayIndexOutOfBoundsException();
      } else {
         SingleChannelSlot slot = this.singleSlots[this.singleSlotByTag[tag]];
         slot.tag = tag;
         this.readGranuleInfo(slot.frame, 0, (ScaleFactorState)null);
         this.applyScaleFactors(slot.frame);
      }
   }

   /**
    * Parses a single-channel element (id 0) into one of two channelSlots and scales its spectrum;
    * a third in one frame throws.
    */
   private final void readHeaderBlock() {
      int tag = this.readBits(4);
      this.channelSlotByTag[tag] = this.channelSlotCount;
      ++this.channelSlotCount;
      if(this.channelSlotCount > 2) {
         throw new ArrayIndexOutOfBoundsException();
      } else {
         ChannelSlot slot = this.channelSlots[this.channelSlotByTag[tag]];
         slot.tag = tag;
         this.readGranuleInfo(slot.frame, 0, (ScaleFactorState)null);
         this.applyScaleFactors(slot.frame);
      }
   }

   /**
    * Skips count bits; when that runs past the held bits the refill's 32 new bits absorb the
    * shortfall, so bitCount -3 becomes 29 and the first 3 new bits are skipped. count must not
    * exceed bitCount + 32.
    */
   private final void consumeBits(int count) {
      this.bitCount -= count;
      if(this.bitCount < 0) {
         this.refillBitCache();
      }
   }

   /**
    * The flag is set before building so a second call never rebuilds. Trees and lookups come
    * first, value tables need bandCounts and blockTypeMap, and initWindows also fills cosTable,
    * which imdct and recursiveDct read.
    */
   public static void initTables() {
      if(!initialized) {
         initialized = true;
         initLookupStrings();
         initUnpackTables();
         initPow43Table();
         initPow2Table();
         initGainTable();
         initWindows();
         initSinTable();
      }
   }

   // A positive direction filters upwards through the range, a negative one downwards.
   private final void applyIirFilter(float[][] data, int row, int start, int length, int direction, float[] lpc, int order) {
      // All-pole filter in place on data[row][start .. start + length): each sample has lpc[j]
      // times its already-filtered neighbour j steps back subtracted, using only samples inside
      // the range. Order 1 with lpc[1] = 0.5 turns 2, 2 into 2, 1; direction 0 leaves data
      // unchanged.
      int i;
      if(direction > 0) {
         for(i = 0; i < length; ++i) {
            for(int j = 1; j <= order; ++j) {
               if(i - j >= 0) {
                  data[row][start + i] -= lpc[j] * data[row][start + i - j];
               }
            }
         }
      }

      if(direction < 0) {
         for(i = 0; i < length; ++i) {
            for(int j = 1; j <= order; ++j) {
               if(i - j >= 0) {
                  data[row][start + length - 1 - i] -= lpc[j] * data[row][start + length - 1 - i + j];
               }
            }
         }
      }

   }

   // Sign-extends the coded coefficients and turns them into direct-form filter coefficients.
   private final void computeLpc(int order, int resolution, int compression, int[] coefficients, float[] lpc) {
      // Coefficients have resolution - compression bits, 2 to 4, which picks the sign mask. Each
      // extended value c selects reflection k at index c + 8 of row resolution - 3, and the
      // step-up recursion sets lpc[i] = lpc[i] + k * lpc[m - i] for i below m, then lpc[m] = k.
      // Reflections 0.5 and 0.25 give 1, 0.625, 0.25.
      int[] extended = new int[33];
      float[] temp = new float[34];
      int bits = resolution - compression;
      int signMask = this.signMasks[bits - 2];
      int extension = this.signExtensions[bits - 2];

      for(int i = 0; i < order; ++i) {
         extended[i] = (coefficients[i] & signMask) == 0?coefficients[i]:coefficients[i] | extension;
      }

      lpc[0] = 1.0F;

      for(int i = 1; i <= order; ++i) {
         lpc[i] = 0.0F;
      }

      float[] table = imdctWindow[resolution - 3];

      for(int m = 1; m <= order; ++m) {
         // temp holds the new values so the update reads only old lpc entries; they are copied
         // back before the next order.
         temp[0] = 1.0F;
         temp[m + 1] = 0.0F;
         float reflection = table[extended[m - 1] + 8];

         for(int i = 1; i < m; ++i) {
            temp[i] = lpc[i] + reflection * lpc[m - i];
         }

         for(int i = 0; i < m; ++i) {
            lpc[i] = temp[i];
         }

         lpc[m] = reflection;
      }
   }

   /**
    * Runs each window's filters from the top band down: a filter covers bands from top - cbWidth,
    * floored at 0, to top, and the next starts where it ended. Order is capped at frameLength, at
    * most 20, so lpc's 21 entries suffice, and the range is cut at sampleRate and region0 before
    * becoming spectral offsets. bandCount 49 with widths 20 and 29 covers bands 29..49, then
    * 0..29.
    */
   private final void reconstructSubbands(FrameState channel, ScaleFactorState info) {
      float[] lpc = new float[21];

      for(int w = 0; w < info.count; ++w) {
         int bottom = info.bandCount;

         for(int filter = 0; filter < channel.subblockGains[w]; ++filter) {
            int top = bottom;
            bottom = Math.max(bottom - channel.cbWidth[w][filter], 0);
            int order = Math.min(channel.cbStart[w][filter], channel.frameLength);
            if(order != 0) {
               this.computeLpc(order, channel.pretab[w] + 3, channel.cbLimit[w][filter], channel.hybrid[w][filter], lpc);
               int band = Math.min(bottom, channel.sampleRate);
               int start = Math.min(band, info.region0);
               band = Math.min(top, channel.sampleRate);
               band = Math.min(band, info.region0);
               start = info.bandOffsets[start];
               band = info.bandOffsets[band];
               int length;
               if((length = band - start) > 0) {
                  if(channel.band[w][filter] != 0) {
                     this.applyIirFilter(channel.spectrum, w, start, length, -1, lpc, order);
                  } else {
                     this.applyIirFilter(channel.spectrum, w, start, length, 1, lpc, order);
                  }
               }
            }
         }
      }

      // Marks the frame so decodeFrame does not filter it again.
      channel.reconstructed = 1;
   }
}
