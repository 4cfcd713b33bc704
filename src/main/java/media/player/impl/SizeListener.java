package media.player.impl;

public interface SizeListener {

	void onSize(int arg0, int arg1);

	boolean needsRedraw();

	boolean hasChanged();

	void setChanged(boolean arg0);
}
