package media.player.impl;

/**
 * Decoder tables, windowing and bit reading.
 */
public class Mp3FrameDecoder2 extends AacDecoderCore {
    private ChannelBuffer[] firstBlocks = null;
    private ChannelBuffer[] secondBlocks = null;
    private ChannelBuffer[] blockSetC = null;
    private ChannelBuffer[] blockSetD = null;
    private int bitIndex = 0;
    private int bitOffset = 0;
    private int bitCount = 0;     //number of valid bits in bitCache
    private byte[] inputBytes = null;
    private long bitCache = 0;     //used whilst reading bits
    final private static int[] blockTypeMap;
    private static float windowLeft[][][];
    private static float windowRight[][][];
    private static float overlapBuffer[][][];
    private static float shortWindow[][][];
    private static float shortOverlap[][];
    private static float cosTable[][];
    private float[][] outputBuffers = null; //imdct output, one buffer per window
    private static HuffmanNode huffmanRoots[];
    private static int huffmanValues[][];
    private static int huffmanLengths[][];
    private static HuffmanNode huffNodes[][];
    private static int huffmanValuesA[][];
    private static int huffmanValuesB[][];
    private static int huffmanValuesC[][];
    private static int huffmanValuesD[][];
    private static int huffmanValuesE[][];
    private static int huffmanValuesF[][];
    final private static int bandCounts[];
    private ChannelState[] jointSlots = null;
    private int[] channelIndices = null;
    private int channelCount = 0;     //number of channels read
    private static float magnitudeTable[];
    private static float gainTable[];
    private static float imdctWindow[][];

    private final int readBits2(int n) {
        if (bitCount < n)
            refillBitCache();
        return ((int)(bitCache << (64 - bitCount) >>> (64 - n)));
    }

    private final void overlapAndRound(float[] v, ChannelBuffer block) {
        float[] t = block.history;
        short[] out = block.output;
        int i;

        if (block.flip == 0) {
            for (i = 0; i < 1024; i+=2) {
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

    private static final void initWindows() {
        int i;
        int n;
        float[] kbd_long = new float[2048];
        float[] sin_long = new float[2048];
        float[] kbd_short = new float[256];
        float[] sin_short= new float[256];

        // Generate windows.
        {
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

        for (int j1 = 1; j1 < 12; j1++) {
         for (int j6 = 0; j6 < (1 << j1); j6++) {
          cosTable[j1][j6] = (float) Math.cos(((Math.PI / (2.0*(1<<j1))) * (2.0*j6+1.0)));
         }
        }
    }

    private static final void initUnpackTables() {
        int i, j, v;
        int b, off;
        String bandSizes = "";

        int[] bandSizesT = new int[bandSizes.length()];

        readIntsFromString(bandSizesT, bandSizes, 0);

        for (i = 1; i < 5; i++) {
            if (blockTypeMap[i] != 0) {
                b = bandSizesT[i]+1;  // Number of possible entries.
                off = 0;
            } else {
                b = 2*bandSizesT[i]+1;  // Number of possible entries.
                off = bandSizesT[i];
            }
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

    private final void applyWindow(FrameState s, ScaleFactorState si, int ch){
        float[][] x = outputBuffers;
        int n = (si.mixedBlock == 2 ? 256 : 2048);

        for( int band=0; band<si.count; band++ )
            imdct(s.overlap[band],x[band],n);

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

    private final long nextRandom(long[] r1) {
        r1[0] = r1[0] * 1103515245L + 12345L;
        return r1[0];
    }

    private final void readChannelHeader(){
        int fl = readBits(4);
        channelIndices[fl] = channelCount;
        channelCount++;
        if(channelCount > 1){
            throw new ArrayIndexOutOfBoundsException();
        }

        ChannelState cs = jointSlots[ channelIndices[fl] ];
        cs.frameSize = fl;

        cs.bitrate = readBit();
        cs.mode = readBits( 3 );

        cs.bandIndex = 0;
        for( int i=0; i<cs.mode+1; i++ ){
            cs.bandIndex++;
            cs.bandWidths[i] = readBit();
            cs.sfBits[i] = readBits(4);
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

        readGranuleInfo(cs.info, 0, null);
        configureLayout(cs.info);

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
                for(int j=0; j<cs.info.channelInfo.gain; j++){
                    for(int k=0; k<cs.info.channelInfo.region0; k++){
                        if (cs.info.scalefac[j][k] != 0) {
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
}
