package media.player.impl;

public class OciCreationDateDescriptor extends OciDescriptor {

	public OciCreationDateDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 73);
	}
}
