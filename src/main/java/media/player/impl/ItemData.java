package media.player.impl;

public class ItemData extends Element {

	public Object getBlue() {
		return null;
	}

	public Object getGreen() {
		return null;
	}

	public Object getRed() {
		return null;
	}

	public ItemData(int arg0) {
	}
}
