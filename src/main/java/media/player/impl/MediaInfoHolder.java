package media.player.impl;

public class MediaInfoHolder {

	public MediaInfoHolder(MediaHandler arg0) {
	}
}
