package media.player.impl;

/** A running elementary stream handler. */
public interface StreamHandler {

	void stop();

	void attachSink(Clock clock, int channel);
}
