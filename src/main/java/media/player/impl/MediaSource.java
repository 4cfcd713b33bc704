package media.player.impl;

import java.io.IOException;

/** Resolves a location to the service that opens it. */
public interface MediaSource {

	MediaService open(String url, int action) throws IOException;
}
