package media.player.impl;

public class ShortTextualDescriptor extends OciDescriptor {

	public ShortTextualDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 68);
	}
}
