package media.player.impl;

public class ContentClassificationDescriptor extends OciDescriptor {

	public ContentClassificationDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 64);
	}
}
