package media.player.impl;

/** A second reader over the same bits, from the position of the given reader on. */
public class BitSourceExtended extends BitReader {

	public BitSourceExtended(BitReader reader) {
		super(reader.getBuffer(), reader.getOffset() + reader.getBytePosition());
		skipBits(reader.getBitPosition() & 7);
	}
}
