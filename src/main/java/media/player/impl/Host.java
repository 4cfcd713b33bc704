package media.player.impl;

/** The scene renderer of a player (PlaybackThread): runs the scene engine on its own thread. */
public interface Host {

	void start();

	void pause();

	void stop();

	Playable getEngine();

	void setListener(PlaybackListener listener);

	void setTargetFps(float fps);

	void notifyEvent(int width, int height);

	void setEnabled(boolean enabled);

	void setBufferFlag(boolean active);

	void setBufferReady(boolean ready);

	void setMuted(boolean muted);

	void setSize(int width, int height);

	void setScaling(boolean scaling);

	void setSpeedScaling(boolean speedScaling);
}
