package media.player.impl;

import java.util.Vector;

public interface ValueList {

	AbstractNode createCell(Sample value);

	void applyValue(Sample value);

	Vector getItems();

	void copyFrom(Attribute src);
}
