package media.player.impl;

/** An element that keeps its index among the state elements. */
public interface IndexedElement {

	void setIndex(int index);
}
