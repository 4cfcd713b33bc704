package media.player.impl;

public class Color {

	public Color(Object arg0, Object arg1, Object arg2) {
	}
}
