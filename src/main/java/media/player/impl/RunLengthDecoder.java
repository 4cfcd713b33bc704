package media.player.impl;

import java.io.CharArrayReader;
import java.io.IOException;

public class RunLengthDecoder implements Decoder {
    private static int currentValue = -1;
    private static boolean pushedBack = false;
    private static CharArrayReader reader = null;

    private static boolean[][] toBooleanMatrix(int[][] values) {
        boolean[][] result = new boolean[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = new boolean[values[i].length];
            for (int j = 0; j < values[i].length; j++) {
                result[i][j] = values[i][j] != 0;
            }
        }
        return result;
    }

    public static boolean[][] decodeBooleanMatrix(String str) throws IOException {
        return toBooleanMatrix(decodeIntMatrix(str));
    }

    private static int[][] readIntMatrix(int rows) throws IOException {
        int[][] result = new int[rows][];
        if (rows <= 0) {
            return result;
        }
        int row = 0;
        int width = -1;
        while (row < rows) {
            int repeat = 1;
            int marker = readNext();
            if (marker == 1) {
                repeat = readNext() - 5;
                marker = readNext();
            }
            if (marker == 3) {
                if (width == -1) {
                }
            } else if (marker == 2) {
                width = readNext() - 5;
            }
            int[] line = readIntArray(width);
            for (int n = 0; n < repeat; n++) {
                result[row] = line;
                row++;
            }
        }
        return result;
    }

    public static int[][] decodeIntMatrix(String str) throws IOException {
        initReader(str);
        readNext();
        return readIntMatrix(readNext() - 5);
    }

    private static int[][][] readIntCube(int planes) throws IOException {
        int[][][] result = new int[planes][][];
        if (planes <= 0) {
            return result;
        }
        int plane = 0;
        int rows = -1;
        while (plane < planes) {
            int repeat = 1;
            int marker = readNext();
            if (marker == 1) {
                repeat = readNext() - 5;
                marker = readNext();
            }
            if (marker == 3) {
                if (rows == -1) {
                }
            } else if (marker == 2) {
                rows = readNext() - 5;
            }
            int[][] matrix = readIntMatrix(rows);
            for (int n = 0; n < repeat; n++) {
                result[plane] = matrix;
                plane++;
            }
        }
        return result;
    }

    public static int[][][] decodeIntCube(String str) throws IOException {
        initReader(str);
        boolean otherType = readNext() != 2;
        return readIntCube(readNext() - 5);
    }

    private static int[] readIntArray(int length) throws IOException {
        int[] result = new int[length];
        int index = 0;
        while (true) {
            if (index >= length) {
                return result;
            }
            int code = readNext();
            switch (code) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // a run: repeat count followed by the repeated value, both offset by 5
                    int count = readNext() - 5;
                    int value = readNext() - 5;
                    for (int n = 0; n < count; n++) {
                        result[index] = value;
                        index++;
                    }
                    break;
                default:
                    result[index] = code - 5;
                    index++;
                    break;
            }
        }
    }

    public static int[] decodeIntArray(String str) throws IOException {
        initReader(str);
        readNext();
        return readIntArray(readNext() - 5);
    }

    private static void initReader(String str) {
        pushedBack = false;
        reader = new CharArrayReader(str.toCharArray());
    }

    private static void prepare(String str) {
    }

    private static int readNext() throws IOException {
        if (pushedBack) {
            pushedBack = false;
            return currentValue;
        }
        currentValue = reader.read();
        return currentValue;
    }
}
