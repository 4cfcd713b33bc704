package media.player.impl;

/** A boolean field value (SFBool). */
public class BoolData extends Sample {
	private final boolean value;

	public BoolData(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBool(value);
	}
}
