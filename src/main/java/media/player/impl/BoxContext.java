package media.player.impl;

public class BoxContext extends BaseDescriptor {

	public int size;
}
