/*
 * A MillisSource that returns System.currentTimeMillis on each call.
 */
package media.player.impl;

public final class I4ml implements MillisSource {

	public I4ml() {

	}

	public long millis() {
		return System.currentTimeMillis();
	}
}
