package media.player.impl;

/** A string field value (SFString). */
public class TextValue extends Element {
	private final String value;

	public TextValue(String value) {
		this.value = value;
	}

	public String getText() {
		return value;
	}

	public String getValue() {
		return value;
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBits(value.length(), 16);
		writer.writeString(value, value.length());
	}
}
