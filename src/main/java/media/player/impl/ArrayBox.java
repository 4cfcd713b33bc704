package media.player.impl;

/** ObjectDescriptorUpdate command (tag 1): object descriptors to add. */
public class ArrayBox extends BoxReader {
	private ObjectDescriptor[] entries;

	public ArrayBox(ObjectDescriptor od) {
		super(0x01);
		entries = new ObjectDescriptor[] { od };
	}

	public ArrayBox(BitReader bits) throws DescriptorParseException {
		super(bits, 0x01);
	}

	public int writeSize() {
		return entries.length;
	}

	public ObjectDescriptor[] getEntries() {
		return entries;
	}

	public ObjectDescriptor createBox(int index) {
		return entries[index];
	}

	public void parseFields() throws DescriptorParseException {
		entries = (ObjectDescriptor[]) readChildrenByTag(0x01, 1, 255);
	}

	public void writeFields() {
		for (int i = 0; i < entries.length; i++)
			entries[i].writeTo(bits);
	}

	public int computeBodySize() {
		int size = 0;
		for (int i = 0; i < entries.length; i++)
			size += entries[i].getSerializedSize();
		return size;
	}
}
