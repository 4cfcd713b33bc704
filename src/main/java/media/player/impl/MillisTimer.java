package media.player.impl;

/** A monotonic millisecond timer. */
public final class MillisTimer implements MillisSource {

	public long millis() {
		return System.nanoTime() / 1000000L;
	}
}
