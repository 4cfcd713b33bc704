package media.player.impl;

/** Watches a media handler element for the playback controller (MediaInfoHolder). */
public interface InfoListener {

	void update(boolean priority);

	void setFlag(boolean flag);

	void notifyChanged();

	void release();

	void dispose();
}
