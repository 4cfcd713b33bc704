package media.player.impl;

public class IntSample extends Sample {

	public Object getValue() {
		return null;
	}

	public IntSample(int arg0) {
	}
}
