package media.player.impl;

public class SceneDecoderInfo extends BaseDescriptor {

	public SceneDecoderInfo(BitReader bits) throws ParseException2 {
		super(bits);
	}
}
