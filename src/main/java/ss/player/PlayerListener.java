package ss.player;

/** Events of a PlayerControl (media.player.impl.PlayerEngine) to its listeners. */
public interface PlayerListener {

	void actualFPS(float actualfps);

	void changedState(int newState);

	void fpsChanged(float newfps);

	void handleAnchor(String anchor);

	void muteChanged(boolean mute);

	void playRequestWhenClosed();

	void playerTime(long time);

	void preferSize(int width, int height);

	void scalingChanged(boolean scaling);

	void speedChanged(double factor);

	void speedScalingChanged(boolean scaling);

	void urlChanged(String url);

	void usingMetrics(boolean using);

	void volumeChanged(double v);
}
