package media.player.impl;

public class RatingDescriptor extends OciDescriptor {

	public RatingDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 66);
	}
}
