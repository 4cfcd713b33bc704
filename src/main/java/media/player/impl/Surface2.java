package media.player.impl;

public class Surface2 {

	public void commit() {
	}
}
