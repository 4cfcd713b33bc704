package media.player.impl;

public class ArrayBox extends BoxReader {

	public int writeSize() {
		return 0;
	}

	public ObjectDescriptor[] getEntries() {
		return null;
	}

	public ObjectDescriptor createBox(int arg0) {
		return null;
	}

	public ArrayBox(ObjectDescriptor arg0) {
	}
}
