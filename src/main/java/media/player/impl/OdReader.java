package media.player.impl;

public class OdReader extends SampleRef {

	public Object getRefIndex() {
		return null;
	}
}
