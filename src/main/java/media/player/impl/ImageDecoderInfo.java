package media.player.impl;

public class ImageDecoderInfo extends BaseDescriptor {

	public ImageDecoderInfo(BitReader bits) throws ParseException2 {
		super(bits);
	}
}
