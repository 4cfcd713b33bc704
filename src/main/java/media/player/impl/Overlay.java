package media.player.impl;

public interface Overlay {

	void show(ListItem arg0);
}
