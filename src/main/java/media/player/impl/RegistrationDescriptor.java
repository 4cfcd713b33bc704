package media.player.impl;

/** Descriptor tag 0x0D, carried as raw bytes. */
public class RegistrationDescriptor extends BaseDescriptor {

	public RegistrationDescriptor(BitReader bits) throws DescriptorParseException {
		super(bits, 0x0D);
	}
}
