package media.player.impl;

public class ContainerChild {

	public Object isRoot() {
		return null;
	}
}
