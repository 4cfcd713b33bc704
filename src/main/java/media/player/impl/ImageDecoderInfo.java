package media.player.impl;

public class ImageDecoderInfo extends BaseDescriptor {

	public ImageDecoderInfo(BitReader bits) throws DescriptorParseException {
		super(bits);
	}
}
