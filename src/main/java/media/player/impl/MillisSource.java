package media.player.impl;

/** A source of the current time in milliseconds. */
public interface MillisSource {

	long millis();
}
