package media.player.impl;

public class OciCreationDateDescriptor extends OciDescriptor {

	public OciCreationDateDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 73);
	}
}
