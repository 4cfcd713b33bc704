package media.player.impl;

public class EntryTable extends BoxReader {

	public int writeSize() {
		return 0;
	}

	public OdReader createBox(int arg0) {
		return null;
	}

	public void setEntry(int arg0, EsDescriptor arg1) {
	}
}
