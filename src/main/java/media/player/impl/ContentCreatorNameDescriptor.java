package media.player.impl;

public class ContentCreatorNameDescriptor extends OciDescriptor {

	public ContentCreatorNameDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 70);
	}
}
