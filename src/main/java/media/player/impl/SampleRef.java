package media.player.impl;

/** ES_ID_Ref descriptor (tag 0x0F): refers to a track by its index in the 'mpod' track reference. */
public class SampleRef extends EsDescriptor {
	private int reference;

	public SampleRef(BitReader bits) throws DescriptorParseException {
		super(bits, 0x0F);
	}

	@Override
	public void parseFields() throws DescriptorParseException {
		reference = bits.readBits(16);
	}

	@Override
	public void writeFields() {
		bits.writeBits(reference, 16);
	}

	@Override
	public int computeBodySize() {
		return 2;
	}

	public int getReference() {
		return reference;
	}
}
