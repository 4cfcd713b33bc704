/*
 * Describes an object: a 10-bit id, a URL flag and a profile level, followed either by a URL or by
 * lists of ES, auxiliary and pointer children. Parsing and writing both go header first, then
 * children. Children are read, written and counted only when no URL is present. The three lists
 * keep the same order in readChildren, writeChildren and computeChildrenSize.
 */
package media.player.impl;

import java.util.Vector;

public class ObjectDescriptor extends DescriptorNode
{
	private int objectDescriptorId;
	private boolean urlFlag;
	private int profileLevel;
	private int urlLength;
	private String url;
	
	/**
	 * These lists stay null until children are parsed, except esDescriptors in the built form; the
	 * count getters treat null as empty.
	 */
	private Vector esDescriptors;
	private Vector auxDescriptors;
	private Vector extensionDescriptors;
	
	/**
	 * Built form with a chosen tag. No aux or extension lists are created, so only the ES children
	 * are written and counted.
	 */
	public ObjectDescriptor(int tag, int objectDescriptorId,
							EsDescriptor esDescriptor)
	{
		super(tag);
		this.objectDescriptorId = objectDescriptorId;
		this.urlFlag = false;
		
		esDescriptors = new Vector();
		esDescriptors.addElement(esDescriptor);
	}

	public ObjectDescriptor(int tag, int objectDescriptorId,
							EsDescriptor esDescriptor1,
							EsDescriptor esDescriptor2)
	{
		super(tag);
		this.objectDescriptorId = objectDescriptorId;
		this.urlFlag = false;

		esDescriptors = new Vector();
		esDescriptors.addElement(esDescriptor1);
		esDescriptors.addElement(esDescriptor2);
	}
	
	public ObjectDescriptor(int objectDescriptorId, EsDescriptor esDescriptor)
	{
		this(0x01, objectDescriptorId, esDescriptor);
	}

	public ObjectDescriptor(int tag, BitReader bits) throws DescriptorParseException
	{
		super (bits, tag);
	}

	public ObjectDescriptor(int tag, byte[] buffer, int endPosition)
			throws DescriptorParseException
	{
		super(buffer, endPosition, tag);
	}

	public ObjectDescriptor(BitReader bits) throws DescriptorParseException
	{
		this(0x01, bits);
	}
	
	public void readChildren() throws DescriptorParseException
	{
		// The lists are read in a fixed order. Each read stops at the first tag it does not accept
		// and leaves that tag for the next read.
		EsDescriptor[] esdList = (EsDescriptor[])
			readChildrenByTags(EsDescriptor.childTags, 1, 255);
		esDescriptors = new Vector();
		for (int i = 0; i < esdList.length; i++)
			esDescriptors.addElement(esdList[i]);
		
		OciDescriptor[] auxList = (OciDescriptor[]) readChildrenByTags(OciDescriptor.tags, 0, 255);
		auxDescriptors = new Vector();
		for (int i = 0; i < auxList.length; i++)
			auxDescriptors.addElement(auxList[i]);
		
		IpmpDescriptorPointer[] extList = (IpmpDescriptorPointer[]) readChildrenByTag(0x0A, 0, 255);
		extensionDescriptors = new Vector();
		for (int i = 0; i < extList.length; i++)
			extensionDescriptors.addElement(extList[i]);
	}

	@Override
	public void parseFields() throws DescriptorParseException
	{
		parseHeader();
		
		// With a URL the body ends after the header, and no children are read.
		if (!urlFlag)
			readChildren();
	}

	public void parseHeader() throws DescriptorParseException
	{
		// These 10+1+5 bits make the 2 header bytes counted by computeHeaderSize.
		objectDescriptorId = bits.readBits(10);
		urlFlag = bits.readBit();
		profileLevel = bits.readBits(5);

		if (urlFlag)
		{
			urlLength = bits.readBits(8);
			url = bits.readString(urlLength);
		}
	}
	
	public void writeChildren()
	{
		for (int i = 0; i < getEsDescriptorCount(); i++)
			getEsDescriptor(i).writeTo(bits);
		
		for (int i = 0; i < getAuxDescriptorCount(); i++)
			getAuxDescriptor(i).writeTo(bits);
		
		for (int i = 0; i < getExtensionDescriptorCount(); i++)
			getExtensionDescriptor(i).writeTo(bits);
	}

	@Override
	public void writeFields()
	{
		// The profile level written is always 0x1F, not the stored profileLevel.
		writeHeader(0x1F);
		
		if (!urlFlag)
			writeChildren();
	}
	
	public void writeHeader(int profileLevel)
	{
		bits.writeBits(objectDescriptorId, 10);
		bits.writeBit(urlFlag);
		bits.writeBits(profileLevel, 5);

		if (urlFlag)
		{
			bits.writeBits(urlLength, 8);
			bits.writeString(url, urlLength);
		}
	}
	
	public EsDescriptor getEsDescriptor(int index)
	{
		return (EsDescriptor) esDescriptors.elementAt(index);
	}

	public IpmpDescriptorPointer getExtensionDescriptor(int index)
	{
		return (IpmpDescriptorPointer) extensionDescriptors.elementAt(index);
	}

	public int getEsDescriptorCount()
	{
		if (esDescriptors == null)
			return 0;

		return esDescriptors.size();
	}
	
	public int getExtensionDescriptorCount()
	{
		if (extensionDescriptors == null)
			return 0;

		return extensionDescriptors.size();
	}
	
	public int getAuxDescriptorCount()
	{
		if (auxDescriptors == null)
			return 0;
		
		return auxDescriptors.size();
	}
	
	public OciDescriptor getAuxDescriptor(int index)
	{
		return (OciDescriptor) auxDescriptors.elementAt(index);
	}
	
	public int getObjectDescriptorId()
	{
		return objectDescriptorId;
	}
	
	public int getProfileLevel()
	{
		return profileLevel;
	}
	
	public boolean hasUrl()
	{
		return urlFlag;
	}
	
	/**
	 * Two header bytes, plus a length byte and the URL bytes when urlFlag is set. Example: a
	 * 10-character URL gives 2 + 1 + 10 = 13.
	 */
	public int computeHeaderSize()
	{
		int urlSize = 2;
		
		if (urlFlag)
			urlSize += 1 + urlLength;
		
		return urlSize;
	}
	
	public int computeChildrenSize()
	{
		int esSize = 0;
		
		for (int i = 0; i < getEsDescriptorCount(); i++)
			esSize += getEsDescriptor(i).getSerializedSize();
		
		for (int i = 0; i < getAuxDescriptorCount(); i++)
			esSize += getAuxDescriptor(i).getSerializedSize();
		
		for (int i = 0; i < getExtensionDescriptorCount(); i++)
			esSize += getExtensionDescriptor(i).getSerializedSize();
		
		return esSize;
	}

	@Override
	public int computeBodySize()
	{
		int size = computeHeaderSize();
		
		if (!urlFlag)
			size += computeChildrenSize();
		
		return size;
	}
	
	/**
	 * Replaces an existing entry. The index must already be within the list, which Vector enforces
	 * by throwing.
	 */
	public void setEsDescriptor(int index, EsDescriptor es)
	{
		esDescriptors.setElementAt(es, index);
	}
}
