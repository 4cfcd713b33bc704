package media.player.impl;

public class InitialObjectDescriptor extends BaseDescriptor {

	public InitialObjectDescriptor(BitReader bits) throws ParseException2 {
		super(bits);
	}

	public Object getDecoderConfig() {
		return null;
	}

	public void parseFrom(BitReader arg0) {
	}

	public Object getTrailer() {
		return null;
	}

	public InitialObjectDescriptor() {
	}

	public InitialObjectDescriptor(int arg0, VisualObjectSequence arg1) {
	}
}
