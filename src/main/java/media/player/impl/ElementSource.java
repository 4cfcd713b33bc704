package media.player.impl;

public interface ElementSource {

	AbstractNode createItem(final Sample sample);

	void applyValue(final Sample sample);

	Vector getItems();

	void copyFrom(final Attribute attribute);
}
