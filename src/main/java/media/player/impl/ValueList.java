package media.player.impl;

public interface ValueList {

	AbstractNode createCell(Sample value);

	void applyValue(Sample value);

	Vector getItems();

	void copyFrom(Attribute src);
}
