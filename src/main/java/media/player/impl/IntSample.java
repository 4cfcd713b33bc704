package media.player.impl;

/** An integer field value (SFInt32). */
public class IntSample extends Sample {
	private final int value;

	public IntSample(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBits(value, 32);
	}
}
