package media.player.impl;

public interface Host {

	void close();

	void setListener(Player2 arg0);

	void prepare();

	void pause();

	void resume();

	void setFPS(float arg0);

	void setScaling(boolean arg0);

	void setSpeedScaling(boolean arg0);

	Playable getOutput();

	void stop();

	void notifyEvent(int positionMs, int durationMs);

	void setEnabled(boolean enabled);

	void setBufferFlag(boolean active);

	void setBufferReady(boolean ready);

	void setMuted(boolean arg0);

	void setSize(int arg0, int arg1);
}
