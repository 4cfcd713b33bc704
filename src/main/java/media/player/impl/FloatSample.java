package media.player.impl;

public class FloatSample extends Element {

	public Object getValue() {
		return null;
	}

	public FloatSample(float arg0) {
	}
}
