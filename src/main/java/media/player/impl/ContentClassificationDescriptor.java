package media.player.impl;

public class ContentClassificationDescriptor extends OciDescriptor {

	public ContentClassificationDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 64);
	}
}
