package media.player.impl;

public class ContentCreationDateDescriptor extends OciDescriptor {

	public ContentCreationDateDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 71);
	}
}
