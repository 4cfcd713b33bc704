package media.player.impl;

/** An AVC picture parameter set NAL unit. */
public class PpsInfo {
	private final byte[] data;

	public PpsInfo(byte[] buffer, int offset, int length) {
		data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
	}

	public byte[] getData() {
		return data;
	}
}
