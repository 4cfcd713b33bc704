package media.player.impl;

import java.io.IOException;

/** A box of a media file that cannot be read. */
public class BoxException extends IOException {

	public BoxException() {
	}

	public BoxException(String message) {
		super(message);
	}
}
