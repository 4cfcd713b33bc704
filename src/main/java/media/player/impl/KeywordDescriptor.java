package media.player.impl;

public class KeywordDescriptor extends OciDescriptor {

	public KeywordDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 65);
	}
}
