package media.player.impl;

public class StreamInfo2 {

	public int isVideo() {
		return 0;
	}
}
