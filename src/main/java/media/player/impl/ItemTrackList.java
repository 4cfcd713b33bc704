package media.player.impl;

public class ItemTrackList {

	public Object getItems() {
		return null;
	}
}
