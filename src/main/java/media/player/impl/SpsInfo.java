package media.player.impl;

/** An AVC sequence parameter set NAL unit. */
public class SpsInfo {
	private final byte[] data;

	public SpsInfo(byte[] buffer, int offset, int length) {
		data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
	}

	public byte[] getData() {
		return data;
	}
}
