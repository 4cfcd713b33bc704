package media.player.impl;

import java.util.Vector;

public class ItemTrackList {

	public Vector getItems() {
		return null;
	}

	public void insertItem(int arg0, int arg1, Child arg2) {
	}

	public ItemTrackList(PriorityGroup arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public ItemTrackList() {
	}
}
