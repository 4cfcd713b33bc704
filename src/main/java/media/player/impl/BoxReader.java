package media.player.impl;

public abstract class BoxReader {

	public abstract void parseFields() throws ParseException2;

	public abstract void writeFields();

	public abstract int computeBodySize();

	public BoxReader(int arg0) {
	}

	public BoxReader(BitReader arg0, int arg1) {
	}
}
