package media.player.impl;

public class DecoderSpecific extends BaseDescriptor {

	public DecoderSpecific(SpsInfo arg0, PpsInfo arg1) {
	}
}
