package media.player.impl;

public class ContentCreationDateDescriptor extends OciDescriptor {

	public ContentCreationDateDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 71);
	}
}
