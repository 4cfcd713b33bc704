package media.player.impl;

import java.util.Vector;

public interface EntryListSource {

	AbstractNode createItem(Sample s);

	void loadFrom(Sample s);

	Vector getEntries();

	void copyFrom(Attribute t);

	EntryView[] toEntryArray();
}
