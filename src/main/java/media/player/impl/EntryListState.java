package media.player.impl;

public class EntryListState extends Sample {

	public int getCount() {
		return 0;
	}

	public Object get(int arg0) {
		return null;
	}
}
