package media.player.impl;

public class SceneDecoderInfo extends BaseDescriptor {

	public SceneDecoderInfo(BitReader bits) throws DescriptorParseException {
		super(bits);
	}
}
