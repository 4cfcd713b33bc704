package media.player.impl;

/** Descriptor tag 0x0E, carried as raw bytes. */
public class EsIdIncDescriptor extends BaseDescriptor {

	public EsIdIncDescriptor(BitReader bits) throws ParseException2 {
		super(bits, 0x0E);
	}
}
