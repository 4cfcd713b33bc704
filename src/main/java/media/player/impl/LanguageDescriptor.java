package media.player.impl;

public class LanguageDescriptor extends OciDescriptor {

	public LanguageDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 67);
	}
}
