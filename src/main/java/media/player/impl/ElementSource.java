package media.player.impl;

import java.util.Vector;

public interface ElementSource {

	AbstractNode createItem(final Sample sample);

	void applyValue(final Sample sample);

	Vector getItems();

	void copyFrom(final Attribute attribute);
}
