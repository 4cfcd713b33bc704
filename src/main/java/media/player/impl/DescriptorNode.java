package media.player.impl;

/** A descriptor that can stand as the child of another descriptor. */
public abstract class DescriptorNode extends Descriptor {

	public DescriptorNode(int tag) {
		super(tag);
	}

	public DescriptorNode(BitReader bits, int tag) throws DescriptorParseException {
		super(bits, tag);
	}

	public DescriptorNode(byte[] buffer, int endPosition, int expectedTag) throws DescriptorParseException {
		super(buffer, endPosition, expectedTag);
	}
}
