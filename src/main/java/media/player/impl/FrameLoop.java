package media.player.impl;

public class FrameLoop {

	public void stop() {
	}
}
