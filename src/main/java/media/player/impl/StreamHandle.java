package media.player.impl;

public class StreamHandle {

	public StreamHandle(AviReader arg0, int arg1) {
	}
}
