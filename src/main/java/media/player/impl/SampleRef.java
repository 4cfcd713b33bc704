package media.player.impl;

/** ES_ID_Ref descriptor (tag 0x0F): refers to a track by its index. */
public class SampleRef extends DescriptorNode {
	private int reference;

	public SampleRef(BitReader bits) throws ParseException2 {
		super(bits, 0x0F);
	}

	public SampleRef(int reference) {
		super(0x0F);
		this.reference = reference;
	}

	@Override
	public void parseFields() throws ParseException2 {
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
