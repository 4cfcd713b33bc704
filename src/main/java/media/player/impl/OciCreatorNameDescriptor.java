package media.player.impl;

public class OciCreatorNameDescriptor extends OciDescriptor {

	public OciCreatorNameDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 72);
	}
}
