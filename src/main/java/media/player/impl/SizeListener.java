package media.player.impl;

/** Told of the size of the player view. */
public interface SizeListener {

	void onSize(int width, int height);

	boolean needsRedraw();

	boolean hasChanged();

	void setChanged(boolean changed);
}
