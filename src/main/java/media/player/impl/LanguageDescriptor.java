package media.player.impl;

public class LanguageDescriptor extends OciDescriptor {

	public LanguageDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 67);
	}
}
