package media.player.impl;

/** A command of a tag the player does not handle: its body is skipped. */
public class EndBox extends BoxReader {
	private byte[] body;

	public EndBox(BitReader bits, int tag) throws DescriptorParseException {
		super(bits, tag);
	}

	public void parseFields() throws DescriptorParseException {
		body = new byte[sizeFieldLength];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) bits.readBits(8);
	}

	public void writeFields() {
		for (int i = 0; i < body.length; i++)
			bits.writeBits(body[i] & 0xFF, 8);
	}

	public int computeBodySize() {
		return body.length;
	}
}
