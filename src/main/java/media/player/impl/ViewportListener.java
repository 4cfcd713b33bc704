package media.player.impl;

/** Watches a view element for the playback controller. */
public interface ViewportListener {

	boolean isActive();

	boolean isDirty();

	void invalidate(boolean flag);
}
