package media.player.impl;

/** Descriptor tag 0x0A, carried as raw bytes. */
public class IpmpDescriptorPointer extends BaseDescriptor {

	public IpmpDescriptorPointer(BitReader bits) throws DescriptorParseException {
		super(bits, 0x0A);
	}
}
