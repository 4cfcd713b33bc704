package media.player.impl;

public class OdReader {

	public Object getRefIndex() {
		return null;
	}
}
