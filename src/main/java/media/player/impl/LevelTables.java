/*
 * Decodes a set of static integer and boolean tables once, at class initialization, and serves
 * them through read-only accessors. The static block at the end calls initOnce, which runs
 * loadTables to fill each table field through RunLengthDecoder. The accessors then index those
 * shared arrays directly, while the base codes and masks come from literals.
 */
package media.player.impl;

/**
 * Lookup tables loaded when the class is initialized.
 */
@SuppressWarnings({"unused"})
public class LevelTables {
    // Paired with baseMasks by index: getBaseCode(2) returns 112 and getBaseMask(2) returns 37.
    private static final int[] baseCodes = {0, 100, 112, 115, 120};
    private static final int[] baseMasks = {0, 32, 37, 38, 38};

    // Stays null until loadTables assigns it during class initialization.
    private static int[] rowIndex = null;
    private static int[][] valueTable1 = null;
    private static int[][] valueTable2 = null;
    private static boolean[][] flagTable = null;
    private static int[][] valueTable3 = null;
    private static int[][][] valueTable4 = null;
    private static int[][][] valueTable5 = null;
    private static int[][] valueTable6 = null;
    private static int[][] valueTable7 = null;
    private static int[][][] valueTable8 = null;
    private static int[][] valueTable9 = null;

    static void initOnce() {
        loadTables();
    }

    private static void loadTables() {
        // Tables are decoded in this order; if one decode throws, the stack trace is printed, that
        // table and all later ones stay null, and class initialization still completes.
        try {
            rowIndex = RunLengthDecoder.decodeIntArray("");
            valueTable1 = RunLengthDecoder.decodeIntMatrix("");
            valueTable2 = RunLengthDecoder.decodeIntMatrix("");
            flagTable = RunLengthDecoder.decodeBooleanMatrix("");
            valueTable3 = RunLengthDecoder.decodeIntMatrix("");
            valueTable4 = RunLengthDecoder.decodeIntCube("");
            valueTable5 = RunLengthDecoder.decodeIntCube("");
            valueTable6 = RunLengthDecoder.decodeIntMatrix("");
            valueTable7 = RunLengthDecoder.decodeIntMatrix("");
            valueTable8 = RunLengthDecoder.decodeIntCube("");
            valueTable9 = RunLengthDecoder.decodeIntMatrix("");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Like the other accessors, this indexes directly: an out-of-range index throws
    // ArrayIndexOutOfBoundsException, and a table left null throws NullPointerException.
    public static final int lookupTable2(int i, int bitIndex) {
        return valueTable2[i][bitIndex];
    }

    public static final int lookupTable5(int i, int subBandIndex, int slotIndex) {
        return valueTable5[i][subBandIndex][slotIndex];
    }

    public static final int lookupTable1(int i, int subBandIndex) {
        return valueTable1[i][subBandIndex];
    }

    public static final boolean isFlagged(int rowIndex, int rowIndex0) {
        return flagTable[rowIndex][rowIndex0];
    }

    public static final int lookupTable4(int i, int subBandIndex, int i2) {
        return valueTable4[i][subBandIndex][i2];
    }

    public static final int lookupTable9(int rowIndex, int rowIndex0) {
        return valueTable9[rowIndex][rowIndex0];
    }

    // The first index is one-based.
    public static final int lookupTable8(int i, int subBandIndex, int slotIndex) {
        // lookupTable8(1, s, t) reads valueTable8[0][s][t]; passing 0 gives index -1 and throws.
        return valueTable8[i - 1][subBandIndex][slotIndex];
    }

    // The first index is one-based.
    public static final int lookupTable7(int i, int bitIndex) {
        return valueTable7[i - 1][bitIndex];
    }

    public static final int lookupTable3(int i, int i2) {
        return valueTable3[i][i2];
    }

    public static final int getRowIndex(int slot) {
        return rowIndex[slot];
    }

    public static final int getBaseMask(int i) {
        return baseMasks[i];
    }

    public static final int getBaseCode(int i) {
        return baseCodes[i];
    }

    // Returns the constant 4 without reading either base array.
    public static final int getLevelCount() {
        return 4;
    }

    static {
        // This block sits after the field declarations, so their explicit null initializers run
        // first; if it came earlier, those initializers would overwrite the loaded tables.
        initOnce();
    }
}
