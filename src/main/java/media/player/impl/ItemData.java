package media.player.impl;

/** A colour field value packed as 0xRRGGBB (SFColor). */
public class ItemData extends Element {
	private final int rgb;

	public ItemData(int rgb) {
		this.rgb = rgb;
	}

	public float getRed() {
		return ((rgb >> 16) & 0xFF) / 255f;
	}

	public float getGreen() {
		return ((rgb >> 8) & 0xFF) / 255f;
	}

	public float getBlue() {
		return (rgb & 0xFF) / 255f;
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBits(rgb & 0xFFFFFF, 24);
	}
}
