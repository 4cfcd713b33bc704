package media.player.impl;

public class RequestGroup {

	public void add(MediaRequest arg0) {
	}
}
