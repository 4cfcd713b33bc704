package media.player.impl;

public class ExpandedTextualDescriptor extends OciDescriptor {

	public ExpandedTextualDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 69);
	}
}
