package media.player.impl;

public class BoxContext extends BaseDescriptor {

	public BoxContext(BitReader bits) throws ParseException2 {
		super(bits);
	}

	public int size;

	public BoxContext(int arg0, int arg1, boolean arg2) {
	}
}
