/*
 * Describes one elementary stream under tag 0x03: its id, an optional dependency, a URL and an OCR
 * stream id. These are followed by a decoder config child, an SL config child and pointer
 * children. The same three flags decide which optional fields are written and which bytes are
 * counted, so computeBodySize and writeFields must change together.
 */
package media.player.impl;

public class EsDescriptor extends DescriptorNode
{
	private int esId;
	private boolean streamDependenceFlag;
	private boolean urlFlag;
	private boolean ocrFlag;
	private int streamPriority;
	private int dependsOnEsId;
	private int urlLength;
	private String url;
	private int ocrEsId;
	private DecoderConfigDescriptor decoderConfig;
	private Extras slConfig;
	private IpmpDescriptorPointer[] referenceDescriptors;
	private int referenceCount;
	
	/**
	 * Tags that ObjectDescriptor accepts as elementary stream children.
	 */
	public static final int[] childTags =
		{
			0x03, 0x0E, 0x0F
		};

	public EsDescriptor(int esId, DecoderConfigDescriptor decoderConfig,
			Extras slConfig)
	{
		super(0x03);
		this.esId = esId;
		this.streamDependenceFlag = false;
		this.urlFlag = false;
		this.ocrFlag = false;
		this.streamPriority = 0;
		this.decoderConfig = decoderConfig;
		this.slConfig = slConfig;
		this.referenceCount = 0;
	}

	/**
	 * Setting ocrFlag makes writeFields emit ocrEsId and makes computeBodySize add its two bytes.
	 */
	public EsDescriptor(int esId, DecoderConfigDescriptor decoderConfig,
			Extras slConfig, int ocrEsId)
	{
		this(esId, decoderConfig, slConfig);
		this.ocrFlag = true;
		this.ocrEsId = ocrEsId;
	}

	/**
	 * The base constructor parses the buffer first; the esId argument then replaces the parsed id.
	 */
	public EsDescriptor(int esId, byte[] buffer, int endPosition)
			throws DescriptorParseException
	{
		super(buffer, endPosition, 0x03);
		this.esId = esId;
	}

	public EsDescriptor(BitReader bits) throws DescriptorParseException
	{
		super(bits, 0x03);
	}

	public EsDescriptor(BitReader bits, int tag) throws DescriptorParseException
	{
		super(bits, tag);
	}

	@Override
	public void parseFields() throws DescriptorParseException
	{
		// These 16+1+1+1+5 bits form the 3 fixed bytes that computeBodySize starts from.
		esId = bits.readBits(16);
		streamDependenceFlag = bits.readBit();
		urlFlag = bits.readBit();
		ocrFlag = bits.readBit();
		streamPriority = bits.readBits(5);

		if (streamDependenceFlag)
		{
			dependsOnEsId = bits.readBits(16);
		}

		if (urlFlag)
		{
			urlLength = bits.readBits(8);
			url = bits.readString(urlLength);
		}

		if (ocrFlag)
		{
			ocrEsId = bits.readBits(16);
		}

		// Children are expected in this order. readChild leaves a non-matching tag unread, so a
		// missing config yields null here rather than an error.
		decoderConfig = (DecoderConfigDescriptor) readChild(0x04);
		slConfig = (Extras) readChild(0x06);
		referenceDescriptors = (IpmpDescriptorPointer[]) readChildrenByTag(
				0x0A, 0, 255);
		referenceCount = referenceDescriptors.length;

		// no ocr when the sl config is predefined as 2
		if (slConfig != null)
		{
			if (slConfig.predefined == 0x02 && ocrFlag)
				ocrFlag = false;
		}
	}

	@Override
	public void writeFields()
	{
		bits.writeBits(esId, 16);
		bits.writeBit(streamDependenceFlag);
		bits.writeBit(urlFlag);
		bits.writeBit(ocrFlag);
		bits.writeBits(streamPriority, 5);

		if (streamDependenceFlag)
		{
			bits.writeBits(dependsOnEsId, 16);
		}

		if (urlFlag)
		{
			bits.writeBits(urlLength, 8);
			bits.writeString(url, urlLength);
		}

		if (ocrFlag)
		{
			bits.writeBits(ocrEsId, 16);
		}

		// Both configs are dereferenced here and in computeBodySize, so both must be set. Only the
		// first referenceCount pointers are written, and for built instances that count is zero.
		decoderConfig.writeTo(bits);
		slConfig.writeTo(bits);

		for (int i = 0; i < referenceCount; i++)
		{
			referenceDescriptors[i].writeTo(bits);
		}
	}

	// getters and setters
	public DecoderConfigDescriptor getDecoderConfig()
	{
		return decoderConfig;
	}

	public int getEsId()
	{
		return esId;
	}

	public void setOcrEsId(int ocrEsId)
	{
		this.ocrEsId = ocrEsId;
	}

	public boolean hasOcr()
	{
		return ocrFlag;
	}

	/**
	 * Delegates to the decoder config, so one must be set.
	 */
	public int getObjectTypeIndication()
	{
		return decoderConfig.getObjectTypeIndication();
	}

	public int getOcrEsId()
	{
		return ocrEsId;
	}

	public int getStreamType()
	{
		return decoderConfig.getStreamType();
	}

	public Extras getSlConfig()
	{
		return slConfig;
	}

	@Override
	public int computeBodySize()
	{
		int size = 3;

		if (streamDependenceFlag)
		{
			size += 2;
		}

		if (urlFlag)
		{
			size += 1 + urlLength;
		}

		if (ocrFlag)
		{
			size += 2;
		}

		size += decoderConfig.getSerializedSize();
		size += slConfig.getSerializedSize();

		for (int i = 0; i < referenceCount; i++)
		{
			size += referenceDescriptors[i].getSerializedSize();
		}

		return size;
	}

	public void setSlConfig(Extras slConfig)
	{
		this.slConfig = slConfig;
	}
}
