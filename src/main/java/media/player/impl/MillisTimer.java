package media.player.impl;

/** A monotonic millisecond timer. */
public final class MillisTimer implements Clock2 {

	public long millis() {
		return System.nanoTime() / 1000000L;
	}
}
