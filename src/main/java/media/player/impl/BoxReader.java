package media.player.impl;

/** An object descriptor command of an OD stream (ISO 14496-1 7.2.2.1): tag, size and body like a descriptor. */
public abstract class BoxReader extends Descriptor {

	public BoxReader(int tag) {
		super(tag);
	}

	public BoxReader(BitReader bits, int tag) throws DescriptorParseException {
		super(bits, tag);
	}
}
