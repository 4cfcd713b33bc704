package media.player.impl;

public class BytesValue extends Sample {

	public byte[] getValue() {
		return null;
	}
}
