package media.player.impl;

public class ElementEntry {

	public Object getValue() {
		return null;
	}
}
