package media.player.impl;

public class TableEntry {

	public Object getSerializedSize() {
		return null;
	}
}
