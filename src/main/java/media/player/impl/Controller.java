package media.player.impl;

public class Controller {

	public void send(byte[] arg0) {
	}

	public void flush() {
	}
}
