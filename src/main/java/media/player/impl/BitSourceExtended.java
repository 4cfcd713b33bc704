package media.player.impl;

public class BitSourceExtended extends BitReader {

	public BitSourceExtended(BitReader arg0) {
	}
}
