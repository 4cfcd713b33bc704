package media.player.impl;

public class BitSourceBase {

	public int getSize() {
		return 0;
	}

	public void write(BitReader arg0) {
	}

	public BitSourceBase(BitReader arg0) {
	}

	public BitSourceBase() {
	}
}
