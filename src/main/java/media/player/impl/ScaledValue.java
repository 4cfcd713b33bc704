package media.player.impl;

/** A linear time mapping: value = time * scale + offset (seconds). */
public class ScaledValue {
	private double scale = 1.0;
	private double offset;

	public ScaledValue(double offset) {
		this.offset = offset;
	}

	public ScaledValue(long offset) {
		this.offset = offset;
	}

	public double evaluate(double time) {
		return time * scale + offset;
	}

	/** Applies the other mapping after this one. */
	public void combine(ScaledValue other) {
		offset = other.evaluate(offset);
		scale *= other.scale;
	}
}
