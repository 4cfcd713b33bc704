// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a big-endian number chunk of 1, 2, 4 or 8 bytes (also booleans, dates in seconds, versions).
package de.kapsi.net.daap.chunks;

public class IntChunk extends AbstractChunk {
	private final long value;
	private final int size;

	public IntChunk(String code, String name, long value, int size) {
		super(code, name);
		this.value = value;
		this.size = size;
	}

	public byte[] value() {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (value >> (8 * (size - 1 - i)));
		return b;
	}

	@Override
	public String toString() {
		return super.toString() + " " + value;
	}
}
