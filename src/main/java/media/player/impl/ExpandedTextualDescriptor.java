package media.player.impl;

public class ExpandedTextualDescriptor extends OciDescriptor {

	public ExpandedTextualDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 69);
	}
}
