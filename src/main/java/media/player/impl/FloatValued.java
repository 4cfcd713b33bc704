package media.player.impl;

public class FloatValued {

	public Object getValue() {
		return null;
	}
}
