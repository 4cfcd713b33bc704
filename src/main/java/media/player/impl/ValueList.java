package media.player.impl;

/** A float list field whose values can be taken over by another list. */
public interface ValueList {

	FloatAttribute[] toFloatArray();
}
