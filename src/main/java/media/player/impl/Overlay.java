package media.player.impl;

/** Receives the events of the scene's elements. */
public interface Overlay {

	void handleEvent(ListItem item);
}
