package media.player.impl;

/** Descriptor tag 0x0B, carried as raw bytes. */
public class IpmpDescriptor extends BaseDescriptor {

	public IpmpDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 0x0B);
	}
}
