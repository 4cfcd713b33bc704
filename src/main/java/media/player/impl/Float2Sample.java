package media.player.impl;

/** A two-float field value (SFVec2f). */
public class Float2Sample extends Sample {
	private final float x, y;

	public Float2Sample(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBits(Float.floatToIntBits(x), 32);
		writer.writeBits(Float.floatToIntBits(y), 32);
	}
}
