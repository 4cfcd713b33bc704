package media.player.impl;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * A presentation opened from a file or URL. The stream listing and scene
 * methods serve PresentationBuilder; a service of plain streams has none.
 */
public abstract class MediaService extends DecoderConfig {

	public abstract void open(String path) throws IOException;

	public void open(URL url) throws IOException {
		open(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"));
	}

	public StreamInfo[] getStreamInfos() {
		return new StreamInfo[0];
	}

	public boolean usesBaseStream() {
		return false;
	}

	/** Whether the service carries the built scene stream itself. */
	public boolean addSceneStream(SampleBuffer stream) {
		return false;
	}

	/** Whether the service carries the built object descriptor stream itself. */
	public boolean addDataStream(SampleBuffer stream) {
		return false;
	}

	/** A node the service adds to the built scene, or none. */
	public MediaRequest createExtraRequest(BoxContext context, Hashtable registry) {
		return null;
	}

	/** The channel of an offered stream; a service of plain streams offers none. */
	public Channel openStream(int streamId, boolean base) throws IOException {
		throw new IOException("no stream " + streamId);
	}
}
