package media.player.impl;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

/**
 * A presentation opened from a file or URL. The stream listing and scene
 * methods serve PresentationBuilder; a service of plain streams has none.
 */
public abstract class MediaService extends DecoderConfig {

	public abstract void open(String path) throws IOException;

	public void open(URL url) throws IOException {
		open(url.getFile());
	}



	public StreamInfo[] getStreamInfos() {
		return new StreamInfo[0];
	}

	public boolean usesBaseStream() {
		return false;
	}

	public boolean addSceneStream(SampleBuffer arg0) {
		return false;
	}

	public boolean addDataStream(SampleBuffer arg0) {
		return false;
	}

	public MediaRequest createExtraRequest(BoxContext arg0, Hashtable arg1) {
		return null;
	}

	public Object openStream(int arg0, boolean arg1) {
		return null;
	}
}
