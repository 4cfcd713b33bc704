package media.player.impl;

public class ContentCreatorNameDescriptor extends OciDescriptor {

	public ContentCreatorNameDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 70);
	}
}
