package media.player.impl;

public class OciCreatorNameDescriptor extends OciDescriptor {

	public OciCreatorNameDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 72);
	}
}
