package media.player.impl;

public class TextValue extends Sample {

	public Object getText() {
		return null;
	}

	public String getValue() {
		return null;
	}
}
