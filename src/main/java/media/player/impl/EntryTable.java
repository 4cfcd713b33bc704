package media.player.impl;

public class EntryTable extends BoxReader {

	public int writeSize() {
		return 0;
	}

	public int createBox(int arg0) {
		return 0;
	}

	public void setEntry(int arg0, EsDescriptor arg1) {
	}
}
