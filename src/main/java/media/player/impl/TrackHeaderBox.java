package media.player.impl;

public class TrackHeaderBox {

	public Object getTrackId() {
		return null;
	}
}
