package media.player.impl;

/** A running elementary stream handler. */
public interface Track2 {

	void stop();

	void attachSink(Clock clock, int channel);
}
