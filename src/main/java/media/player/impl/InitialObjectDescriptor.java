package media.player.impl;

public class InitialObjectDescriptor extends BaseDescriptor {

	public Object getDecoderConfig() {
		return null;
	}

	public void parseFrom(BitReader arg0) {
	}

	public Object getTrailer() {
		return null;
	}
}
