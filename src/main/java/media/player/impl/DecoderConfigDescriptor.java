/*
 * Holds the decoder configuration of one elementary stream under tag 0x04: object type, stream
 * type, buffer size and two bitrates, plus an optional nested decoder-specific descriptor. An
 * instance is either built from values for writing or parsed from a BitReader through the base
 * class, which calls parseFields within the body bounds. writeFields and computeBodySize must stay
 * in step; both count 13 fixed bytes before the nested descriptor.
 */
package media.player.impl;

public class DecoderConfigDescriptor extends DescriptorNode
{
	public int objectTypeIndication;
	public int streamType;
	public boolean upstream = false;
	public int downstream;
	public int bufferSize;
	public long maxBitrate;
	public long avgBitrate;
	public BaseDescriptor decoderSpecificInfo;	
	
	public DecoderConfigDescriptor(int objectTypeIndication, int streamType,
								int bufferSize, long maxBitrate, long avgBitrate,
								BaseDescriptor decoderSpecificInfo)
	{
		super(0x04);
		
		this.objectTypeIndication = objectTypeIndication;
		this.streamType = streamType;
		this.upstream = false;
		this.bufferSize = bufferSize;
		this.maxBitrate = maxBitrate;
		this.avgBitrate = avgBitrate;
		this.decoderSpecificInfo = decoderSpecificInfo;
	}
	
	public DecoderConfigDescriptor(BitReader bits) throws DescriptorParseException
	{
		super(bits, 0x04);
	}
	
	/**
	 * Reads the tag after the fixed fields, or gets -1 when the body is used up, and picks the
	 * nested type from streamType and objectTypeIndication. Stream type 3 and object type 0x40
	 * require tag 5 and throw otherwise. For the other object types the info is read only when tag
	 * 5 is present, and it stays null otherwise.
	 */
	private BaseDescriptor readDecoderInfo() throws DescriptorParseException
	{
		Object dsi = null;
		
		int tag = readTagOrEnd();
		
		if (streamType == 0x03)
		{
			if (tag != 0x05)
				throw new DescriptorParseException();
			
			switch (objectTypeIndication)
			{
			case 0x02:
				dsi = new SceneDecoderInfo(bits);
				break;
			default:
				dsi = new BoxContext(bits);
				break;
			}
		}
		else if (objectTypeIndication == 0x40)
		{
			if (tag != 0x05)
				throw new DescriptorParseException();
			
			dsi = new AudioSpecificConfig(bits);
		}
		else if (objectTypeIndication == 0x6c)
		{
			if (tag == 0x05)
				dsi = new ImageDecoderInfo(bits);
		}
		else if (objectTypeIndication == 0x20)
		{
			if (tag == 0x05)
				dsi = new InitialObjectDescriptor(bits);
		}
		else
		{
			if (tag == 0x05)
				dsi = new BaseDescriptor(bits);
		}
		
		return (BaseDescriptor)dsi;
	}
	
	@Override
	public void parseFields() throws DescriptorParseException
	{
		// The fields take 8+6+1+1+24+32+32 bits, which make the 13 bytes that computeBodySize
		// counts.
		objectTypeIndication = bits.readBits(8);
		streamType = bits.readBits(6);
		upstream = bits.readBit();
		downstream = bits.readBits(1);
		bufferSize = bits.readBits(24);
		maxBitrate = bits.readLongBits(32);
		avgBitrate = bits.readLongBits(32);
		
		decoderSpecificInfo = readDecoderInfo();
	}
	
	@Override
	public void writeFields()
	{
		bits.writeBits(objectTypeIndication, 8);
		bits.writeBits(streamType, 6);
		bits.writeBit(upstream);
		// The bit after upstream is written as the constant 1.
		bits.writeBits(1, 1);
		bits.writeBits(bufferSize, 24);
		bits.writeLongBits(maxBitrate, 32);
		bits.writeLongBits(avgBitrate, 32);
		
		if (decoderSpecificInfo != null)
			decoderSpecificInfo.writeTo(bits);
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}
	
	public BaseDescriptor getDecoderSpecificInfo()
	{
		return decoderSpecificInfo;
	}
	
	public long getAvgBitrate()
	{
		return avgBitrate;
	}

	public long getMaxBitrate()
	{
		return maxBitrate;
	}

	public int getObjectTypeIndication()
	{
		return objectTypeIndication;
	}

	public int getStreamType()
	{
		return streamType;
	}

	@Override
	public int computeBodySize()
	{
		int dsiSize = 0;
		
		if (decoderSpecificInfo != null)
			dsiSize = decoderSpecificInfo.getSerializedSize();
			
		return 13 + dsiSize;
	}

	public void setMaxBitrate(long maxBitrate)
	{
		this.maxBitrate = maxBitrate;
	}
}
