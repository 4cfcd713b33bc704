package media.player.impl;

/** An audio output driven by a PlayerHost. */
public interface AudioOutput {

	void startThread();

	void play();

	void updateGain();

	void setMuted(boolean muted);

	void pause();

	void resume();

	void open(AudioSource source);

	void setListener(Lifecycle host);

	void stop();
}
