package media.player.impl;

public class ColorData extends Sample {

	public float getRed() {
		return 0;
	}

	public float getGreen() {
		return 0;
	}

	public float getBlue() {
		return 0;
	}
}
