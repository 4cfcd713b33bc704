package media.player.impl;

public class IntAttribute {

	public void setValue(int arg0) {
	}

	public void update(int arg0, Object arg1) {
	}

	public int getValue() {
		return 0;
	}
}
