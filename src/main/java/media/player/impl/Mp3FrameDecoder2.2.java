package media.player.impl;

public class Mp3FrameDecoder2 extends AacDecoderCore {

  // Output buffers
  private ChannelBuffer[] channelOutputs = null;
  private ChannelBuffer[] leftOutputs = null;
  private ChannelBuffer[] rightOutputs = null;
  private ChannelBuffer[] singleOutputs = null;
  private int inputOffset = 0;
  private int inputLength = 0;
  private int bitsLeft = 0;
  private byte[] inputBuffer = null;
  private long bitCache = 0;

  private static float[][] windowTables;

  // Scale tables for the recursive DCT
  private static float[][] dctTables;
  private float[][] dctSums = null;
  private float[][] dctSumResults = null;
  private float[][] dctDiffs = null;
  private float[][] dctDiffResults = null;

  private float[] transformInput = null;
  private float[] transformOutput = null;

  private float[][] windowBlocks = null;

  // Huffman code trees, one per codebook
  private static HuffmanNode[] huffmanRoots;

  //
  // Direct lookup on the first 8 bits of a code: the decoded value and the code length,
  // or -1 where the code is longer than 8 bits.
  //
  private static int[][] huffmanQuickValues;
  private static int[][] huffmanQuickLengths;

  //
  // Subtrees walked bit by bit when the code is longer than 8 bits.
  //
  private static HuffmanNode[][] huffmanSubtrees;

  // Window shapes of the previous frame, by element tag
  private int[] channelWindowShapes = null;
  private int[] leftWindowShapes = null;
  private int[] rightWindowShapes = null;
  private int[] singleWindowShapes = null;
  private int[] couplingWindowShapes = null;
  private int[] extraWindowShapes = null;
  private int[] spareWindowShapes = null;
  private int[] reserveWindowShapes = null;

  private int bandTableIndex = 0;

  // 1 = mono, 2 = stereo
  private int outputMode = 0;

  private ChannelSlot[] channelSlots = null;
  private FrameState2[] pairSlots = null;
  private ChannelState[] couplingStates = null;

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

  private static float[][] couplingGainTable;

  private static double[] couplingGainScales;

  private long[] leftNoiseSeed = null;
  private long[] rightNoiseSeed = null;
  private long[] noiseSeed = null;

  private static float[] dequantTable;
  private static float[] scaleFactorGains;

  public Mp3FrameDecoder2() {

    super();

    channelOutputs = new ChannelBuffer[16];
    leftOutputs = new ChannelBuffer[16];
    rightOutputs = new ChannelBuffer[16];
    singleOutputs = new ChannelBuffer[16];

    dctSums = new float[12][1024];
    dctSumResults = new float[12][1024];
    dctDiffs = new float[12][1024];
    dctDiffResults = new float[12][1024];

    transformInput = new float[2048];
    transformOutput = new float[2048];
    windowBlocks = new float[8][2048];

    channelWindowShapes = new int[16];
    leftWindowShapes = new int[16];
    rightWindowShapes = new int[16];
    singleWindowShapes = new int[16];
    couplingWindowShapes = new int[16];
    extraWindowShapes = new int[16];
    spareWindowShapes = new int[16];
    reserveWindowShapes = new int[16];

    channelSlots = new ChannelSlot[2];
    pairSlots = new FrameState2[2];
    couplingStates = new ChannelState[1];

    singleSlots = new SingleChannelSlot[1];

    channelSlotByTag = new int[16];
    pairSlotByTag = new int[16];
    singleSlotByTag = new int[16];
    couplingSlotByTag = new int[16];

    leftNoiseSeed = new long[1];
    rightNoiseSeed = new long[1];
    noiseSeed = new long[1];

    for (int i = 0; i < 2; i++) {
      channelOutputs[i] = new ChannelBuffer(this);
      channelSlots[i] = new ChannelSlot(this);
    }
    for (int i = 0; i < 2; i++) {
      leftOutputs[i] = new ChannelBuffer(this);
      rightOutputs[i] = new ChannelBuffer(this);
      pairSlots[i] = new FrameState2(this);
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
    return (value >> offset) & 1;
  }

  private final void alignToByte() {
    consumeBits(bitsLeft % 8);
  }

  private final short clampToShort(int value) {
    return (short) (value <= 0x7fff ? (value >= -0x8000 ? value : -0x8000) : 0x7fff);
  }

  //
  // ---------------------------------------- DCT helper functions ----------------------------------------
  //

  //
  // DCT of 2^level_in values: larger sizes are split into sums and scaled differences and
  // transformed recursively; the 16-point case is computed directly.
  //
  private final void recursiveDct(float[] cyan, float[] pink, int level_in) {
    final int m = 1 << level_in;

    final float[][] tables = dctTables;

    final float rotCos = tables[1][0];
    final float rotSin = tables[1][1];
    final float diffScale0 = tables[2][0];
    final float diffScale1 = tables[2][1];
    final float[] stage1Scales = tables[4];
    final float[] stage2Scales = tables[3];

    if (m != 16) {
      final int k = m >> 1;

      final float[] sums = dctSums[level_in];
      final float[] diffs = dctDiffs[level_in];
      final float[] sumResult = dctSumResults[level_in];
      final float[] diffResult = dctDiffResults[level_in];
      final float[] scales = tables[level_in];

      int i = 0;
      int n = m - 1;
      while (i < k)
      {
        sums[i] = cyan[i] + cyan[n];
        diffs[i] = (cyan[i] - cyan[n]) * scales[i];
        i++;
        n--;
      }

      recursiveDct(sums, sumResult, level_in - 1);
      recursiveDct(diffs, diffResult, level_in - 1);

      pink[0] = sumResult[0];
      pink[1] = diffResult[0];
      i = 1;
      int j = 2;
      while (i < k)
      {
        pink[j] = sumResult[i];
        pink[j + 1] = 2.0f * diffResult[i] - pink[j - 1];
        i++;
        j += 2;
      }
      return;
    }

    float sum0 = cyan[0] + cyan[15];
    float diff0 = (cyan[0] - cyan[15]) * stage1Scales[0];
    float sum1 = cyan[1] + cyan[14];
    float diff1 = (cyan[1] - cyan[14]) * stage1Scales[1];
    float sum2 = cyan[2] + cyan[13];
    float diff2 = (cyan[2] - cyan[13]) * stage1Scales[2];
    float sum3 = cyan[3] + cyan[12];
    float diff3 = (cyan[3] - cyan[12]) * stage1Scales[3];
    float sum4 = cyan[4] + cyan[11];
    float diff4 = (cyan[4] - cyan[11]) * stage1Scales[4];
    float sum5 = cyan[5] + cyan[10];
    float diff5 = (cyan[5] - cyan[10]) * stage1Scales[5];
    float sum6 = cyan[6] + cyan[9];
    float diff6 = (cyan[6] - cyan[9]) * stage1Scales[6];
    float sum7 = cyan[7] + cyan[8];
    float diff7 = (cyan[7] - cyan[8]) * stage1Scales[7];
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
    pink[0] = out0;
    pink[1] = out1;
    pink[2] = out2;
    pink[3] = out3;
    pink[4] = out4;
    pink[5] = out5;
    pink[6] = out6;
    pink[7] = out7;
    pink[8] = out8;
    pink[9] = out9;
    pink[10] = out10;
    pink[11] = out11;
    pink[12] = out12;
    pink[13] = out13;
    pink[14] = out14;
    pink[15] = oddStepDouble - out13;
  }

  //
  // Kaiser functions
  //
  private static double besselI0(double x) {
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

  private final float lookupSignedScale(int value) {
    return (value < 0 ? -dequantTable[-value] : dequantTable[value]);
  }

  //
  // Maps code 15 to 1, code 14 to -1 and every other code to 0
  //
  public static final int codeToSign(int value) {
    return (value != 15 ? (value != 14 ? 0 : -1) : 1);
  }

  private static final double kaiserWindowValue(int n, int kaiserPolesLen) {
    double alpha = kaiserPolesLen != 2048 ? 6.0 : 4.0;

    return besselI0(3.141592653589793 * alpha * Math.sqrt(1 - Math.pow((n - kaiserPolesLen / 4.0) / (kaiserPolesLen / 4.0), 2))) / besselI0(3.141592653589793 * alpha);
  }

  //
  // ---------------------------------------- Parser functions ----------------------------------------
  //

  private final int readBits(int shiftSize) {
    final int retVal;

    retVal = peekBits(shiftSize);
    bitsLeft -= shiftSize;

    return retVal;
  }

  private final int readBit() {
    return readBits(1);
  }

  private final void applyScaleFactors(FrameState frameState) {

    final int[][] noiseOffsets = new int[8][53];
    final ScaleFactorState scaleFactorState = frameState.layout;

    int g = 0, k = 90, c, b, l, s;
    int gOffset = frameState.globalGain - k - 256;

    for (c = 0; c < scaleFactorState.groupCount; ++c) {
      for (b = 0; b < scaleFactorState.bandCount; ++b) {
        for (l = g; l < g + scaleFactorState.groupLengths[c]; ++l){
          int sf = frameState.scaleFactors[c][b];
          if (sf == -1000) // band filled with noise, scaled by its energy offset
          {
            gOffset += frameState.noiseEnergyDeltas[c][b];
            noiseOffsets[c][b] = gOffset;
            int bandWidth = scaleFactorState.bandOffsets[b + 1] - scaleFactorState.bandOffsets[b];

            float pcm2;

            fillNoiseMatrix(frameState.spectrum, l, scaleFactorState.bandOffsets[b], scaleFactorState.bandOffsets[b + 1], noiseSeed);
            pcm2 = (float) Math.pow(2.0f, 0.25 * (float)noiseOffsets[c][b]);

            for (s = scaleFactorState.bandOffsets[b]; s < scaleFactorState.bandOffsets[b + 1]; ++s)
              frameState.spectrum[l][s] = frameState.spectrum[l][s] * pcm2;
          }
          else {
            sf = (frameState.scaleFactors[c][b]<0) ? 0 : frameState.scaleFactors[c][b];
            sf = (frameState.scaleFactors[c][b]>255) ? 255 : sf;
            for (s = scaleFactorState.bandOffsets[b]; s < scaleFactorState.bandOffsets[b + 1]; ++s)
              frameState.spectrum[l][s] = frameState.spectrum[l][s] * scaleFactorGains[sf];
          }
        }
      }
      g += scaleFactorState.groupLengths[c];
    }
  }

  private final void configureLayout(ScaleFactorState scaleFactorState) {
    int gs, i;

    scaleFactorState.configured = 1;
    switch (scaleFactorState.windowSequence) {
      case 0:      //one long window
      case 1:
      case 3:
        scaleFactorState.windowCount = 1;
        scaleFactorState.groupCount = 1;
        scaleFactorState.groupLengths[0] = 1;
        scaleFactorState.bandOffsets = selectHuffmanTable(bandTableIndex, true);
        scaleFactorState.bandCount = scaleFactorState.bandOffsets.length - 1;
        for (i = 0; i <= scaleFactorState.bandCount; ++i)
          scaleFactorState.groupBandOffsets[0][i] = scaleFactorState.bandOffsets[i];
        break;
      case 2:      //eight short windows
        scaleFactorState.windowCount = 8;
        scaleFactorState.groupCount = 1;
        scaleFactorState.groupLengths[0] = 1;
        scaleFactorState.bandOffsets = selectHuffmanTable(bandTableIndex, false);
        scaleFactorState.bandCount = scaleFactorState.bandOffsets.length - 1;
        for (i = 0; i < 7; ++i)
        {
          gs = getBit(scaleFactorState.groupingBits, 6-i);
          if (gs == 0) {
            ++ scaleFactorState.groupCount;
            scaleFactorState.groupLengths[scaleFactorState.groupCount - 1] = 1;
          } else {
            scaleFactorState.groupLengths[scaleFactorState.groupCount - 1] ++;
          }
        }
        for (int k = 0; k < scaleFactorState.groupCount; ++k) {
          gs = 0;
          for (i = 0; i < scaleFactorState.bandCount; ++i) {
            int width = (scaleFactorState.bandOffsets[i+1] - scaleFactorState.bandOffsets[i]);
            width *= scaleFactorState.groupLengths[k];
            scaleFactorState.groupBandOffsets[k][i] = gs;
            gs += width;
          }
          scaleFactorState.groupBandOffsets[k][scaleFactorState.bandCount] = gs;
        }
        break;
    }
  }

  private final void decodeFrame(byte[] data, int offset, int length, short[] outBuffer, int outBufferOffset, int out) {
    int i, j, l, tagid;
    FrameState2 pairSlot;
    ChannelState channelState;
    FrameState frameStateLeft, frameStateRight, frameCenter;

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

    while (tagid != 7) {
      switch (tagid)
      {
        case 0:
          skipAncillaryData();
          break;
        case 1:
          readHeaderBlock();
          break;
        case 2:
          skipAncillary();
          break;
        case 3:
          readGranule();
          break;
        case 4:
          readChannelHeader();
          break;
        case 6:
          readTrailerBlock();
          break;
        default:
          break;
      }
      tagid = readBits(3);
    }

    // Add each coupling channel into its target channels
    for (i = 0; i < couplingCount; i++) {
      channelState = couplingStates[i];

      if (channelState.tag != -1) {
        j = 0;
        frameCenter = channelState.frame;
        if (channelState.frame.needsReconstruct != 0)
          reconstructSubbands(channelState.frame, channelState.frame.layout);
        for (l=0; l<(channelState.maxTargetIndex+1); l++) {
          if ((channelState.targetIsPair[l] == 0) && (channelSlotByTag[channelState.targetTags[l]] != -1)) {
            ChannelSlot channelSlot = channelSlots[channelSlotByTag[channelState.targetTags[l]]];
            frameStateLeft = channelSlot.frame;

            if (channelSlot.tag != -1) {
              if ((channelState.independent != 0) && (channelSlot.frame.needsReconstruct != 0))
                reconstructSubbands(channelSlot.frame, channelSlot.frame.layout);
              mixJointChannels(channelState, frameCenter, frameStateLeft, j);
            }
          }

          if ((channelState.targetIsPair[l] != 0) && (pairSlotByTag[channelState.targetTags[l]] != -1)) {
            pairSlot = pairSlots[pairSlotByTag[channelState.targetTags[l]]];
            frameStateLeft = pairSlot.leftFrame;
            frameStateRight = pairSlot.rightFrame;
            if ((channelState.independent != 0) && (pairSlot.leftFrame.needsReconstruct != 0))
              reconstructSubbands(pairSlot.leftFrame, pairSlot.leftFrame.layout);
            if ((channelState.independent != 0) && (pairSlot.rightFrame.needsReconstruct != 0))
              reconstructSubbands(pairSlot.rightFrame, pairSlot.rightFrame.layout);
            if ((channelState.applyToLeft[l] == 0) && (channelState.applyToRight[l] == 0) &&
                    (pairSlot.tag != -1)) {
              mixJointChannels(channelState, frameCenter, frameStateLeft, j);
              mixJointChannels(channelState, frameCenter, frameStateRight, j++);
            }
            if ((channelState.applyToLeft[l] != 0) && (pairSlot.tag != -1))
              mixJointChannels(channelState, frameCenter, frameStateLeft, j++);
            if ((channelState.applyToRight[l] != 0) && (pairSlot.tag != -1))
              mixJointChannels(channelState, frameCenter, frameStateRight, j++);
          }
        }
      }
      couplingWindowShapes[channelState.tag] = channelState.frame.layout.windowShape;
    }
    for (i = 0; i < channelSlotCount; i++) {
      ChannelSlot chSlot = channelSlots[i];
      if (chSlot.tag != -1) {
        if ((chSlot.frame.needsReconstruct != 0) && (chSlot.frame.reconstructed == 0))
          reconstructSubbands(chSlot.frame, chSlot.frame.layout);
        applyWindow(chSlot.frame, chSlot.frame.layout, channelWindowShapes[chSlot.tag]);
        channelWindowShapes[chSlot.tag] = chSlot.frame.layout.windowShape;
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
        leftWindowShapes[pairSlot.tag] = pairSlot.leftFrame.layout.windowShape;
        rightWindowShapes[pairSlot.tag] = pairSlot.rightFrame.layout.windowShape;
      }
    }
    for (i = 0; i < singleSlotCount; i++) {
      SingleChannelSlot singleChannelSlot = singleSlots[i];
      if (singleChannelSlot.tag != -1) {
        if ((singleChannelSlot.frame.needsReconstruct != 0) && (singleChannelSlot.frame.reconstructed == 0))
          reconstructSubbands(singleChannelSlot.frame, singleChannelSlot.frame.layout);
        applyWindow(singleChannelSlot.frame, singleChannelSlot.frame.layout, singleWindowShapes[singleChannelSlot.tag]);
        singleWindowShapes[singleChannelSlot.tag] = singleChannelSlot.frame.layout.windowShape;
      }
    }
    for (i = 0; i < channelSlotCount; i++) {
      ChannelSlot chSlot = channelSlots[i];
      if (chSlot.tag != -1) {
        overlapAndRound(chSlot.frame.timeSamples, channelOutputs[0]);
      }
    }
    for (i = 0; i < pairSlotCount; i++) {
      pairSlot = pairSlots[i];
      if (pairSlot.tag != -1) {
        overlapAndRound(pairSlot.leftFrame.timeSamples, leftOutputs[0]);
        overlapAndRound(pairSlot.rightFrame.timeSamples, rightOutputs[0]);
      }
    }
    if (channelSlotCount == 1) outputMode = 1;
    if (pairSlotCount == 1) outputMode = 2;
    if ((pairSlotCount == 1) && (channelSlotCount == 1)) outputMode = 3;
    if ((pairSlotCount == 2) && (channelSlotCount == 1)) outputMode = 5;
    if (outputMode == 1) {
      short [] ch = channelOutputs[0].pcm;
      int p = outBufferOffset;
      for (i=0; i<1024; i++)
      {
        outBuffer[p++] = ch[i];
      }
      return;
    }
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
    int pos = peekBits(8);
    HuffmanNode currentNode = huffmanRoots[elementID];
    HuffmanNode whichBit;

    if (huffmanQuickValues[elementID][pos] != -1)
    {
      consumeBits(huffmanQuickLengths[elementID][pos]);
      return huffmanQuickValues[elementID][pos];
    }

    consumeBits(8);
    currentNode = huffmanSubtrees[elementID][pos];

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
    int sfx = 0;
    float gainScale = (float) couplingGainScales[jo.gainScaleIndex];

    if(k==0){
      for(int l=0; l<jo.frame.layout.groupCount; l++)
        for(int j=0; j<jo.frame.layout.maxBand; j++)
          jo.gains[0][l][j] = 0;
    }

    int window = 0;
    for(int l=0; l<jo.frame.layout.groupCount; l++) {
      if(jo.commonGainFlags[k] !=0) {
        for(int j=0; j<jo.frame.layout.maxBand; j++) {
          jo.gainSigns[k][l][j] = 1;
          jo.gains[k][l][j] = jo.commonGains[k];
        }
      } else {
        for(int j=0; j<jo.frame.layout.maxBand; j++) {
          if(jo.frame.bandActive[l][j] != 0){
            if (jo.signedDeltas != 0) {
              // lowest bit is the sign, the rest is the gain delta
              jo.gainSigns[k][l][j] = 1-2*(jo.gainDeltas[k][l][j] & 1);
              sfx += jo.gainDeltas[k][l][j]>>1;
              jo.gains[k][l][j] = sfx;
            } else {
              jo.gainSigns[k][l][j] = 1;
              sfx += jo.gainDeltas[k][l][j];
              jo.gains[k][l][j] = sfx;
            }
          }
        }
      }

      int windowOffset = window * 128;

      for(int j=0; j<jo.frame.layout.maxBand; j++) {
        if(jo.frame.bandActive[l][j] !=0) {
          if (-jo.gains[k][l][j] + 100 < 0) jo.gains[k][l][j] = 100;
          if (-jo.gains[k][l][j] + 100 > 255) jo.gains[k][l][j] = -155;
          float f = couplingGainTable[jo.gainScaleIndex][-jo.gains[k][l][j] + 100];
          f = jo.gainSigns[k][l][j] != -1 ? f : -f;
          for(int i=jo.frame.layout.bandOffsets[j]; i<jo.frame.layout.bandOffsets[j+1]; i++) {
            for(int q=window; q<window+jo.frame.layout.groupLengths[l]; q++) {
              midCh.spectrum[q][i] += f * inCh.spectrum[q][i];
            }
          }
        }
      }
      window += jo.frame.layout.groupLengths[l];
    }
  }
}
