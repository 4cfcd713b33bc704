package media.player.impl;

public interface EntryListSource {

	AbstractNode createItem(Sample s);

	void loadFrom(Sample s);

	Vector getEntries();

	void copyFrom(Attribute t);

	EntryView[] toEntryArray();
}
