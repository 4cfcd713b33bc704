package media.player.impl;

public abstract class BoxReader {

	public abstract void parseFields() throws ParseException2;

	public abstract void writeFields();

	public abstract int computeBodySize();
}
