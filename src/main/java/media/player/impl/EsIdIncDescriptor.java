package media.player.impl;

/** ES_ID_Inc descriptor (tag 0x0E): includes a track of the file by its id. */
public class EsIdIncDescriptor extends EsDescriptor {
	private int trackId;

	public EsIdIncDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 0x0E);
	}

	@Override
	public void parseFields() throws DescriptorParseException {
		trackId = bits.readInt();
	}

	@Override
	public void writeFields() {
		bits.writeBits(trackId, 32);
	}

	@Override
	public int computeBodySize() {
		return 4;
	}

	public int getTrackId() {
		return trackId;
	}
}
