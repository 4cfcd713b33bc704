package media.player.impl;

/** An integer list field whose values can be taken over by another list. */
public interface EntryListSource {

	IntAttribute[] toEntryArray();
}
