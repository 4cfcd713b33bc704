package media.player.impl;

public class MediaService {

	public Object open(String arg0) {
		return null;
	}

	public StreamInfo[] getStreamInfos() {
		return null;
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
