package media.player.impl;

import java.util.Vector;

public interface StringArrayHolder {

	AbstractNode createItem(Sample source);

	void applyValue(Sample delta);

	Vector getItems();

	void copyFrom(Attribute attribute);
}
