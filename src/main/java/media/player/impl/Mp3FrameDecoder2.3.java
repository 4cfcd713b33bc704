package media.player.impl;

public class Mp3FrameDecoder2 extends AacDecoderCore
{
	private ChannelBuffer[] firstBlocks = null;
	private ChannelBuffer[] secondBlocks = null;
	private ChannelBuffer[] blockSetC = null;
	private ChannelBuffer[] blockSetD = null;

	private int bitIndex = 0;
	private int bitOffset = 0;
	private int bitCount = 0;
	private byte[] inputBytes = null;
	private long bitCache = 0L;

	private static float[][] cosTable;
	private float[] windowedA = null;
	private float[] windowedB = null;

	private static int[][] quadFirst;
	private static int[][] quadSecond;
	private static int[][] quadThird;
	private static int[][] quadFourth;
	private static int[][] pairFirst;
	private static int[][] pairSecond;

	private int spectrumCount = 0;
	private static int[][] maxBandTable;

	private final void imdct(final float[] in, final float[] out, final int n)
	{
		final int half = n/2;
		final int quarter = n/4;
		final float[] bufA = this.windowedA;
		final float[] bufB = this.windowedB;

		// i becomes log2(n)
		int i = 0;
		for ( ; (n >> i) != 1; i++)
			;

		final float[] window = cosTable[i];
		for (int idx = 0; idx < half; idx++)
			bufA[idx] = in[idx] * window[idx];

		this.recursiveDct(bufA, bufB, i - 1);

		bufB[0] *= 0.5f;
		for (int idx = 1; idx < half; idx++)
			bufB[idx] -= bufB[idx - 1];

		float scale = 4.0f / n;
		for (int idx = 0; idx < half; idx++)
			bufB[idx] *= scale;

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
	// non-zero where the codebook carries separate sign bits
	private static final int[] blockTypeMap;
	private static float[][] powerTable;

	private static final int[] bandWidthLong;
	private static final int[] bandWidthShort;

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

	private static final double[] gainBase;
	private int sampleRateIndex = 0;
	private int frameType = 0;
	private int channelMode = 0;
	private int sizeClass = 0;
	private int granuleCount = 0;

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

				header.nonzero = bandWidthLong[this.sampleRateIndex];
				header.quality = bandWidthShort[this.sampleRateIndex];
				header.energy = 1;

				for (int i = 0, len = Math.min( header.region0, header.nonzero); i < len; i++)
					header.scalefacBuf[i] = this.readBits(1);
			}
		}
	}

	private final void readCodeTables (final ChannelStream buffers, final ScaleFactorState header)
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

	private final void readGranuleInfo(final ChannelStream buffers, final int band, final ScaleFactorState state)
	{
		buffers.gain = this.readBits(8);
		this.granuleCount++;

		if (band == 0)
		{
			this.readFrameHeader(buffers.channelInfo);
			this.configureLayout(buffers.channelInfo);
		}
		else
			ScaleFactorState.copyState(buffers.channelInfo, state);

		this.readHuffmanRegions(buffers, buffers.channelInfo);
		this.assignPositions(buffers, buffers.channelInfo, buffers.gain);

		buffers.shift = this.readBit();

		if (buffers.shift != 0)
			this.readScaleFactorInfo(buffers);

		buffers.count1 = this.readBit();

		if (buffers.count1 != 0)
			this.readScaleTables(buffers, buffers.channelInfo);

		buffers.bigValues = this.readBit();

		if (buffers.bigValues != 0)
			this.readCodeTables(buffers, buffers.channelInfo);

		this.decodeSpectrum(buffers, buffers.channelInfo, buffers.shift);
	}

	private final void readScaleFactorInfo(final ChannelStream buffers)
	{
		buffers.part2Length = this.readBits(2);
		buffers.part3Length = this.readBits(6);

		for (int i = 0; i < buffers.part2Length + 1; i++)
		{
			buffers.blockLengths[i] = this.readBits(5);
			buffers.regionCounts[i] = this.readBits(4);
		}
	}

	private final void assignPositions(final ChannelStream buffers, final ScaleFactorState info, final int code)
	{
		boolean firstNoise = true;
		int scale = code;
		int x = 0;
		for(int i = 0; i < info.gain; i++)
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
						buffers.tmp2[i][sfb]=-1000;
						if(firstNoise)
						{
							firstNoise=false;
							buffers.quant[i][sfb]=this.readBits(9);
						}
						else
							buffers.quant[i][sfb]=decodeHuffman(0)-60;
					}
					else
					{
						buffers.tmp[i][sfb]=decodeHuffman(0)-60;
						buffers.tmp2[i][sfb]=buffers.tmp[i][sfb]+scale;
						scale=buffers.tmp2[i][sfb];
					}
				}
				else
				{
					buffers.tmp2[i][sfb]=0;
					buffers.tmp[i][sfb]=0;
				}
			}
		}

		for(int i=0;i<info.gain;i++)
		{
			buffers.scalefacShort[i]=buffers.tmp2[i][0];
			for(int sfb=1;sfb<info.region0;sfb++)
				if(buffers.tmp2[i][sfb]>buffers.scalefacShort[i])
					buffers.scalefacShort[i]=buffers.tmp2[i][sfb];
			// round up to a multiple of four
			if((buffers.scalefacShort[i]&0x3)!=0)
				buffers.scalefacShort[i]=(buffers.scalefacShort[i]&0xfffc)+4;
		}
	}

	private final void readHuffmanRegions(final ChannelStream buffers, final ScaleFactorState state)
	{
		byte bits;
		if (state.mixedBlock == 2)
			bits = 7;
		else
			bits = 31;

		for(int i = 0; i < state.gain; i++)
		{
			int width = 0;
			int count = 0;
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

			buffers.xrPrev[i][count] = state.region0;
			buffers.sfBands[i][count] = state.sfbStart;
			buffers.xr[i][count] = 0;

			for(int sfb = state.region0;sfb<state.sfbStart;sfb++)
				buffers.scalefac[i][sfb] = 0;

			buffers.scalefacLong[i] = count + 1;
		}
	}

	private final void decodeSpectrum(final ChannelStream buffers, final ScaleFactorState states, final int shift)
	{
		this.spectrumCount++;
		int offset = 0;

		for (int i = 0; i < states.gain; i++)
		{
			final int[] lookup = states.lookup[i];

			for (int n = 0; n < buffers.scalefacLong[i]; n++)
			{
				final int[] huffman = buffers.xr[i];
				final int[] prevs = buffers.xrPrev[i];
				final int[] sfBands = buffers.sfBands[i];
				
				final int hval = huffman[n];
				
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

						if(hval>=5)
						{
							// pair codebooks
							val = decodeHuffman(hval);
							x = pairFirst[hval - 5][val];
							y = pairSecond[hval - 5][val];
							xSign = 1;
							ySign = 1;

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
							int x1 = quadFirst[hval - 1][val];
							int y1 = quadSecond[hval - 1][val];
							int z1 = quadThird[hval - 1][val];
							int v1 = quadFourth[hval - 1][val];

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
			int pos=states.sfbEnd[buffers.part3Length];

			for(int k=0;k<buffers.part2Length+1;k++)
			{
				pos+=buffers.blockLengths[k];
				if(buffers.window[pos]>0)
					buffers.window[pos]+=buffers.regionCounts[k];
				else
					buffers.window[pos]-=buffers.regionCounts[k];
			}
		}

		offset = 0;
		int row = 0;
		for(int group=0;group<states.gain;group++)
		{
			int col=0;
			for(int sfb=0;sfb<states.sfbStart;sfb++)
			{
				int width=states.sfbEnd[sfb+1]-states.sfbEnd[sfb];
				for(int w=0;w<states.scaleFactors[group];w++)
				{
					for(int k=0;k<width;k++)
					{
						buffers.overlap[w+row][k+col]=lookupSignedScale(buffers.window[offset]);
						offset++;
					}
				}
				col+=width;
			}
			row+=states.scaleFactors[group];
		}
	}

	private final void readScaleTables(final ChannelStream buffers, final ScaleFactorState info)
	{
		buffers.channels = 0;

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
					buffers.cbLimit[i][j] = this.readBits(1);
					buffers.hybrid[i][j] = this.readBits(1);

					for(int k=0;k<buffers.cbStart[i][j];k++)
						buffers.hybridValues[i][j][k] = this.readBits(3 + buffers.pretab[i] - buffers.hybrid[i][j]);
				}
			}
		}
	}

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

	private final void setInput (final byte[] stream, final int offset,final int max)
	{
		this.inputBytes = stream;
		this.bitIndex = offset;
		this.bitOffset = max;
		this.bitCount = 0;
		this.bitCache = 0L;
	}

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

	private static final void initGainTable()
	{
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 256; j++) {
				powerTable[i][j] = (float)Math.pow(gainBase[i], (float)(j - 100));
			}
		}
	}

	private final void skipAncillaryData()
	{
		int val = this.readBits(4);

		if(val == 15)
			val += this.readBits(8)-1;

		for(int i = 0; i < val; i++)
			this.readBits(8);
	}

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

	private static final int[] readIntArray (final String str, final int[] slots)
	{
		int j = slots[0];
		final int[] theArray = new int[str.charAt(j++)];
		for (int i = 0; i < theArray.length; i++) theArray[i] = str.charAt(j++);

		slots[0] = j;
		return theArray;
	}

	private static final int readIntsFromString(final int[] array, final String str, int j)
	{
		for (int i = 0; i < array.length; i++)
			array[i] = str.charAt(j++);

		return j;
	}
}
