package media.player.impl;

/** Base of the object content information descriptors (tags 0x40-0x49). */
public class OciDescriptor extends BaseDescriptor {
	public static final int[] tags = { 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49 };

	public OciDescriptor(BitReader bits, int tag) throws DescriptorParseException {
		super(bits, tag);
	}
}
