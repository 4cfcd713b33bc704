package media.player.impl;

public class EntryView {

	public Object getValue() {
		return null;
	}
}
