package media.player.impl;

public class RatingDescriptor extends OciDescriptor {

	public RatingDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 66);
	}
}
