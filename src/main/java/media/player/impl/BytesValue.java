package media.player.impl;

/** A byte string field value. */
public class BytesValue extends Sample {
	private final byte[] value;

	public BytesValue(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBits(value.length, 16);
		for (int k = 0; k < value.length; k++)
			writer.writeBits(value[k] & 0xFF, 8);
	}
}
