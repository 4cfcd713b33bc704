package media.player.impl;

/**
 * The MPEG-4 visual decoder configuration: a visual object sequence header
 * (start code 0x1B0) with its profile and level and the visual object.
 */
public class InitialObjectDescriptor extends BaseDescriptor {
	private int profile;
	private VisualObjectSequence object;

	public InitialObjectDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits);
	}

	public InitialObjectDescriptor() {
		super(0x05);
	}

	public InitialObjectDescriptor(int profile, VisualObjectSequence object) {
		super(0x05);
		this.profile = profile;
		this.object = object;
	}

	@Override
	public void parseFields() throws DescriptorParseException {
		super.parseFields();
		parseFrom(new BitReader(payload));
	}

	/** Reads the header from its start code. */
	public void parseFrom(BitReader bits) {
		bits.readBits(32);
		profile = bits.readBits(8);
		object = new VisualObjectSequence(bits);
	}

	public int getProfile() {
		return profile;
	}

	public VisualObjectSequence getObject() {
		return object;
	}

	public VisualObjectSequence getDecoderConfig() {
		return object;
	}
}
