package media.player.impl;

public interface Listener2 {

	void setTime(double arg0);

	void addGroup(SoundGroup arg0);

	void removeGroup(SoundGroup arg0);

	void dispose();

	void onPending(SoundGroup group);
}
