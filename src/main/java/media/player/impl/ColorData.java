package media.player.impl;

/** A colour field value of three floats (SFColor). */
public class ColorData extends Sample {
	private final float red, green, blue;

	public ColorData(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBits(Float.floatToIntBits(red), 32);
		writer.writeBits(Float.floatToIntBits(green), 32);
		writer.writeBits(Float.floatToIntBits(blue), 32);
	}
}
