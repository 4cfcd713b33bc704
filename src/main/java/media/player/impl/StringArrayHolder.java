package media.player.impl;

/** A string list field whose values can be taken over by another list. */
public interface StringArrayHolder {

	TextSource[] toArray();
}
