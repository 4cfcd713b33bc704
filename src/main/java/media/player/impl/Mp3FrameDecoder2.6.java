package media.player.impl;

public class Mp3FrameDecoder2 extends AacDecoderCore {
   private ChannelBuffer[] firstBlocks = null;
   private ChannelBuffer[] secondBlocks = null;
   private ChannelBuffer[] blockSetD = null;
   private int bitIndex = 0;
   private int bitOffset = 0;
   private int bitCount = 0;
   private byte[] inputBytes = null;
   private static final int[] bandLimits1 = new int[]{41, 41, 47, 49, 49, 51, 47, 47, 43, 43, 43, 40};
   private static final int[] bandLimits2 = new int[]{12, 12, 12, 14, 14, 14, 15, 15, 15, 15, 15, 15};
   private static final int[] blockTypeMap;
   private static float[][][] windowLeft;
   private static float[][][] windowRight;
   private static float[][][] overlapBuffer;
   private static float[][][] shortWindow;
   private static float[][] cosTable;
   private float[][] historyA = null;
   private float[][] historyB = null;
   private float[][] diffBuffers = null;
   private ChannelSlot[] headerBlocks = null;
   private FrameState2[] granuleInfos = null;
   private SingleChannelSlot[] singleSlots = null;
   private int[] headerIndices = null;
   private int[] granuleIndices = null;
   private int[] slotMapC = null;
   private int headerCount = 0;
   private int granuleCount2 = 0;
   private int slotCountC = 0;
   private long[] bandBufferA = null;
   private long[] bandBufferB = null;
   private int blockCounter = 0;
   private static float[] gainTable;
   private static float[][] tnsCoefficients;
   public int[] signMasks = new int[]{2, 4, 8};
   public int[] signExtensions = new int[]{-4, -8, -16};
   private static boolean initialized;

   // Bands coded with codebook 13 are filled with generated values scaled by 2^(energy / 4).
   private final void readGranule() {
      int[][] noiseEnergiesLeft = new int[8][53];
      int[][] noiseEnergiesRight = new int[8][53];
      ++this.blockCounter;
      int tag = this.readBits(4);
      this.granuleIndices[tag] = this.granuleCount2;
      ++this.granuleCount2;
      if(this.granuleCount2 > 2) {
         throw new ArrayIndexOutOfBoundsException();
      } else {
         FrameState2 pair = this.granuleInfos[this.granuleIndices[tag]];
         FrameState right = pair.secondChannel;
         FrameState left = pair.firstChannel;
         ScaleFactorState info = pair.sharedInfo;
         pair.elementTag = tag;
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
                     if(maskBand < info.maxBand) {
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

         this.readGranuleInfo(left, pair.commonWindow, info);
         this.readGranuleInfo(right, pair.commonWindow, info);
         int leftEnergy = left.globalGain + -90 + -256;
         int rightEnergy = right.globalGain + -90 + -256;
         if(pair.commonWindow != 0) {
            boolean leftFlag = false;
            boolean rightFlag = false;
            int groupStart = 0;

            for(int group = 0; group < info.groupCount; ++group) {
               for(int band = 0; band < info.bandCount; ++band) {
                  for(int win = groupStart; win < groupStart + info.groupLengths[group]; ++win) {
                     int direction = codeToSign(right.bandCodebooks[group][band]);
                     float diff;
                     int bandWidth;
                     if(pair.stereoMaskMode >= 1 && direction == 0 && (pair.stereoMask[group][band] != 0 || pair.stereoMaskMode == 2)) {
                        if(left.bandCodebooks[group][band] == 13) {
                           leftEnergy += left.noiseEnergyDeltas[group][band];
                           noiseEnergiesLeft[group][band] = leftEnergy;
                           rightEnergy += right.noiseEnergyDeltas[group][band];
                           noiseEnergiesRight[group][band] = rightEnergy;
                           bandWidth = info.bandOffsets[band + 1] - info.bandOffsets[band];
                           fillNoiseVector(left.spectrum[win], left.info.bandOffsets[band], left.info.bandOffsets[band + 1], this.bandBufferA);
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

                     if(direction != 0) {
                        int sign = pair.stereoMaskMode != 1?direction:direction * (1 - 2 * pair.stereoMask[group][band]);
                        right.scaleFactors[group][band] = left.scaleFactors[group][band] - right.intensityOffsets[group][band];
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

                        if(left.bandCodebooks[group][band] == 13) {
                           leftEnergy += left.noiseEnergyDeltas[group][band];
                           noiseEnergiesLeft[group][band] = leftEnergy;
                           bandWidth = info.bandOffsets[band + 1] - info.bandOffsets[band];
                           fillNoiseVector(left.spectrum[win], left.info.bandOffsets[band], left.info.bandOffsets[band + 1], this.bandBufferA);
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

                     if(left.bandCodebooks[group][band] == 13) {
                        leftEnergy += left.noiseEnergyDeltas[group][band];
                        noiseEnergiesLeft[group][band] = leftEnergy;
                        bandWidth = info.bandOffsets[band + 1] - info.bandOffsets[band];
                        fillNoiseVector(left.spectrum[win], left.info.bandOffsets[band], left.info.bandOffsets[band + 1], this.bandBufferA);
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

                     if(right.bandCodebooks[group][band] == 13) {
                        rightEnergy += right.noiseEnergyDeltas[group][band];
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
            int groupStart = 0;

            for(int group = 0; group < left.info.groupCount; ++group) {
               for(int band = 0; band < left.info.bandCount; ++band) {
                  for(int win = groupStart; win < groupStart + left.info.groupLengths[group]; ++win) {
                     if(left.bandCodebooks[group][band] == 13) {
                        leftEnergy += left.noiseEnergyDeltas[group][band];
                        noiseEnergiesLeft[group][band] = leftEnergy;
                        int bandWidth = left.info.bandOffsets[band + 1] - left.info.bandOffsets[band];
                        fillNoiseVector(left.spectrum[win], left.info.bandOffsets[band], left.info.bandOffsets[band + 1], this.bandBufferA);
                        float leftGain = (float)Math.pow(2.0D, 0.25D * (double)((float)noiseEnergiesLeft[group][band]));

                        for(int i = left.info.bandOffsets[band]; i < left.info.bandOffsets[band + 1]; ++i) {
                           float[] row = left.spectrum[win];
                           row[i] *= leftGain;
                        }
                     } else {
                        for(int i = left.info.bandOffsets[band]; i < left.info.bandOffsets[band + 1]; ++i) {
                           float[] row = left.spectrum[win];
                           row[i] *= gainTable[left.scaleFactors[group][band]];
                        }
                     }
                  }
               }

               groupStart += left.info.groupLengths[group];
            }

            groupStart = 0;

            for(int group = 0; group < right.info.groupCount; ++group) {
               for(int band = 0; band < right.info.bandCount; ++band) {
                  for(int win = groupStart; win < groupStart + right.info.groupLengths[group]; ++win) {
                     if(right.bandCodebooks[group][band] == 13) {
                        rightEnergy += right.noiseEnergyDeltas[group][band];
                        noiseEnergiesRight[group][band] = rightEnergy;
                        int bandWidth = right.info.bandOffsets[band + 1] - right.info.bandOffsets[band];
                        fillNoiseVector(right.spectrum[win], info.bandOffsets[band], info.bandOffsets[band + 1], this.bandBufferB);
                        float rightGain = (float)Math.pow(2.0D, 0.25D * (double)((float)noiseEnergiesRight[group][band]));

                        for(int i = right.info.bandOffsets[band]; i < right.info.bandOffsets[band + 1]; ++i) {
                           float[] row = right.spectrum[win];
                           row[i] *= rightGain;
                        }
                     } else {
                        for(int i = right.info.bandOffsets[band]; i < right.info.bandOffsets[band + 1]; ++i) {
                           float[] row = right.spectrum[win];
                           row[i] *= gainTable[right.scaleFactors[group][band]];
                        }
                     }
                  }
               }

               groupStart += right.info.groupLengths[group];
            }

         }
      }
   }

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

   private final void readTrailerBlock() {
      int tag = this.readBits(4);
      this.slotMapC[tag] = this.slotCountC;
      ++this.slotCountC;
      if(this.slotCountC > 1) {
         throw new ArrayIndexOutOfBoundsException();
      } else {
         SingleChannelSlot slot = this.singleSlots[this.slotMapC[tag]];
         slot.elementTag = tag;
         this.readGranuleInfo(slot.channel, 0, (ScaleFactorState)null);
         this.applyScaleFactors(slot.channel);
      }
   }

   private final void readHeaderBlock() {
      int tag = this.readBits(4);
      this.headerIndices[tag] = this.headerCount;
      ++this.headerCount;
      if(this.headerCount > 2) {
         throw new ArrayIndexOutOfBoundsException();
      } else {
         ChannelSlot slot = this.headerBlocks[this.headerIndices[tag]];
         slot.elementTag = tag;
         this.readGranuleInfo(slot.channel, 0, (ScaleFactorState)null);
         this.applyScaleFactors(slot.channel);
      }
   }

   private final void consumeBits(int count) {
      this.bitCount -= count;
      if(this.bitCount < 0) {
         this.refillBitCache();
      }
   }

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

      float[] table = tnsCoefficients[resolution - 3];

      for(int m = 1; m <= order; ++m) {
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

   private final void reconstructSubbands(FrameState channel, ScaleFactorState info) {
      float[] lpc = new float[21];

      for(int w = 0; w < info.windowCount; ++w) {
         int bottom = info.bandCount;

         for(int filter = 0; filter < channel.filterCounts[w]; ++filter) {
            int top = bottom;
            bottom = Math.max(bottom - channel.filterLengths[w][filter], 0);
            int order = Math.min(channel.filterOrders[w][filter], channel.maxFilterOrder);
            if(order != 0) {
               this.computeLpc(order, channel.filterResolutions[w] + 3, channel.filterCompression[w][filter], channel.filterCoefficients[w][filter], lpc);
               int band = Math.min(bottom, channel.maxFilterBand);
               int start = Math.min(band, info.maxBand);
               band = Math.min(top, channel.maxFilterBand);
               band = Math.min(band, info.maxBand);
               start = info.bandOffsets[start];
               band = info.bandOffsets[band];
               int length;
               if((length = band - start) > 0) {
                  if(channel.filterDirections[w][filter] != 0) {
                     this.applyIirFilter(channel.spectrum, w, start, length, -1, lpc, order);
                  } else {
                     this.applyIirFilter(channel.spectrum, w, start, length, 1, lpc, order);
                  }
               }
            }
         }
      }

      channel.filtersApplied = 1;
   }
}
