package media.player.impl;

/** A time field value in seconds (SFTime). */
public class DoubleState extends Sample {
	private final double value;

	public DoubleState(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeLongBits(Double.doubleToLongBits(value), 64);
	}
}
