package media.player.impl;

public class Observer2 {

	public void onStateChanged(byte arg0, StreamPlayer arg1) {
	}
}
