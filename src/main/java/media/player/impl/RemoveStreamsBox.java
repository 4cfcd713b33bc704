package media.player.impl;

/** ObjectDescriptorRemove command (tag 2): 10-bit ids of the object descriptors to remove. */
public class RemoveStreamsBox extends BoxReader {
	private int[] ids;

	public RemoveStreamsBox(BitReader bits) throws DescriptorParseException {
		super(bits, 0x02);
	}

	public int getCount() {
		return ids.length;
	}

	public int[] getStreamIds() {
		return ids;
	}

	public void parseFields() throws DescriptorParseException {
		ids = new int[sizeFieldLength * 8 / 10];
		for (int i = 0; i < ids.length; i++)
			ids[i] = bits.readBits(10);
	}

	public void writeFields() {
		for (int i = 0; i < ids.length; i++)
			bits.writeBits(ids[i], 10);
	}

	public int computeBodySize() {
		return (ids.length * 10 + 7) / 8;
	}
}
