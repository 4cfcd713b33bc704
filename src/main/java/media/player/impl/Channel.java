package media.player.impl;

/** Writes the frames of one elementary stream into a sink on its own thread. */
public interface Channel {

	void start(AudioSink sink);

	void stop();
}
