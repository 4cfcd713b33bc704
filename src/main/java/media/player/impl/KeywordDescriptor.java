package media.player.impl;

public class KeywordDescriptor extends OciDescriptor {

	public KeywordDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 65);
	}
}
