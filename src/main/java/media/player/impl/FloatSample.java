package media.player.impl;

/** A float field value (SFFloat). */
public class FloatSample extends Element {
	private final float value;

	public FloatSample(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBits(Float.floatToIntBits(value), 32);
	}
}
