package media.player.impl;

/** A list field whose entries can be taken over by another list. */
public interface ElementSource {

	ElementNode[] toArray();
}
