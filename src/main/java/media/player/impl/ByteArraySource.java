/*
 * Serves bytes from an in-memory array through a read call shaped like InputStream.read, with a
 * single read position; the total length is only stored and reported back.
 */
package media.player.impl;

public final class ByteArraySource {
	private int totalLength = 0;
	private byte[] data = null;
	private int readPosition = 0;

	public ByteArraySource(int totalLength, byte[] data) {

		this.totalLength = totalLength;
		this.data = data;
		this.readPosition = 0;

	}

	public final int getTotalLength() {
		return totalLength;
	}

	public boolean isExhausted() {
		if (this.readPosition >= this.data.length)
			return true;
		else
			return false;
	}

	/**
	 * Requests are clamped to what remains: with 10 bytes at position 8, asking for 5 copies 2,
	 * and the next call returns -1. A length of 0 or less is returned unchanged.
	 */
	public int read(byte target[], int targetOffset, int byteLength) {
		if (byteLength > 0) {
			if (byteLength > data.length - readPosition) {
				byteLength = data.length - readPosition;
			}
			int remaining = data.length - readPosition;
			if (remaining > 0) {
				System.arraycopy(data, readPosition, target, targetOffset,
						byteLength);

				readPosition = readPosition + byteLength;

			} else {
				byteLength = -1;
			}
		}
		return byteLength;
	}
}
