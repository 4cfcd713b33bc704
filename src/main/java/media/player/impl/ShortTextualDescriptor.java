package media.player.impl;

public class ShortTextualDescriptor extends OciDescriptor {

	public ShortTextualDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 68);
	}
}
