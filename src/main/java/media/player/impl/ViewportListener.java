package media.player.impl;

public interface ViewportListener {

	boolean isActive();

	Object isDirty();

	void invalidate(boolean arg0);
}
