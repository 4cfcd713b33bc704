package media.player.impl;

/** ES_DescriptorRemove command (tag 4): ES ids to remove from an object descriptor. */
public class EsDescriptorRemove extends BoxReader {
	private int objectDescriptorId;
	private int[] esIds;

	public EsDescriptorRemove(BitReader bits) throws DescriptorParseException {
		super(bits, 0x04);
	}

	public void parseFields() throws DescriptorParseException {
		objectDescriptorId = bits.readBits(10);
		bits.readBits(6);
		esIds = new int[(sizeFieldLength - 2) / 2];
		for (int i = 0; i < esIds.length; i++)
			esIds[i] = bits.readBits(16);
	}

	public void writeFields() {
		bits.writeBits(objectDescriptorId, 10);
		bits.writeBits(0, 6);
		for (int i = 0; i < esIds.length; i++)
			bits.writeBits(esIds[i], 16);
	}

	public int computeBodySize() {
		return 2 + 2 * esIds.length;
	}
}
