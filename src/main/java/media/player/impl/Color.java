package media.player.impl;

/** A colour of three components from 0 to 1. */
public class Color {
	public final float red, green, blue;

	public Color(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/** The colour packed as 0xRRGGBB. */
	public int toRgb() {
		return (Math.round(red * 255) << 16) | (Math.round(green * 255) << 8) | Math.round(blue * 255);
	}
}
