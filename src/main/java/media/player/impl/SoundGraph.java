package media.player.impl;

/** The sound graph the scene reports its sound groups and time to (NodeGraph). */
public interface SoundGraph {

	void setDuration(double time);

	void addPending(SoundGroup group);

	void onPending(SoundGroup group);

	void unlink();
}
