package media.player.impl;

/** ES_DescriptorUpdate command (tag 3): ES descriptors (or references) for one object descriptor. */
public class EntryTable extends BoxReader {
	private int objectDescriptorId;
	private EsDescriptor[] entries;

	public EntryTable(BitReader bits) throws DescriptorParseException {
		super(bits, 0x03);
	}

	public int getObjectDescriptorId() {
		return objectDescriptorId;
	}

	public int writeSize() {
		return entries.length;
	}

	public EsDescriptor createBox(int index) {
		return entries[index];
	}

	public void setEntry(int index, EsDescriptor esd) {
		entries[index] = esd;
	}

	public void parseFields() throws DescriptorParseException {
		objectDescriptorId = bits.readBits(10);
		bits.byteAlign();
		entries = (EsDescriptor[]) readChildrenByTags(EsDescriptor.childTags, 1, 30);
	}

	public void writeFields() {
		bits.writeBits(objectDescriptorId, 10);
		bits.byteAlign();
		for (int i = 0; i < entries.length; i++)
			entries[i].writeTo(bits);
	}

	public int computeBodySize() {
		int size = 2;
		for (int i = 0; i < entries.length; i++)
			size += entries[i].getSerializedSize();
		return size;
	}
}
