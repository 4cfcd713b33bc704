package media.player.impl;

/**
 * A descriptor whose body is kept as raw bytes: the decoder specific info
 * (tag 5) and the descriptors read only to be carried along.
 */
public class BaseDescriptor extends DescriptorNode {
	// set while the super constructor parses, so without an initializer
	public byte[] payload;

	public BaseDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 0x05);
	}

	public BaseDescriptor(BitReader bits, int tag) throws DescriptorParseException {
		super(bits, tag);
	}

	public BaseDescriptor(byte[] data, int offset, int length) {
		super(0x05);
		payload = new byte[length];
		System.arraycopy(data, offset, payload, 0, length);
	}

	public BaseDescriptor(int tag) {
		super(tag);
		payload = new byte[0];
	}

	@Override
	public void parseFields() throws DescriptorParseException {
		int len = endPosition - bits.getPosition();
		if (len < 0)
			throw new DescriptorParseException();
		payload = new byte[len];
		for (int i = 0; i < len; i++)
			payload[i] = (byte) bits.readBits(8);
	}

	@Override
	public void writeFields() {
		for (int i = 0; i < payload.length; i++)
			bits.writeBits(payload[i] & 0xFF, 8);
	}

	@Override
	public int computeBodySize() {
		return payload.length;
	}

	public byte[] getPayload() {
		return payload;
	}
}
