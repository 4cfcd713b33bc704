package media.player.impl;

/** Told by the scene renderer about the scene size and its metrics. */
public interface PlaybackListener {

	void setVideoSize(int width, int height);

	void setMetricsFlag(boolean metrics);
}
