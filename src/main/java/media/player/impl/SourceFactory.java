package media.player.impl;

import java.io.IOException;

/** Opens the presentation of a player's url through its MediaSource. */
public class SourceFactory {
	private final MediaSource source;

	public SourceFactory(MediaSource source) {
		this.source = source;
	}

	public DecoderConfig open(String url, int action) throws IOException {
		MediaService service = source.open(url, action);
		if (service == null)
			throw new IOException("Cannot open " + url);
		return service;
	}
}
