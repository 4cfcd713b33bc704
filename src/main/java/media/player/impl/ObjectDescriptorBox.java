/*
 * Keeps the descriptor body as raw bytes: parse reads everything after the FullBox header into one
 * array, and getData hands out copies.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class ObjectDescriptorBox extends FullBox {
	private byte[] data = null;

	public ObjectDescriptorBox() throws BoxException {
		super.init(null, "iods", null);
	}

	public byte[] getData() {
		byte[] result = new byte[data.length];
		System.arraycopy(data, 0, result, 0, data.length);
		return result;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize()+data.length;
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException,
			BoxException {
		long tempSize = super.parse(input, start, size);
		// The array is allocated at full size before reading, so the count must fit in an int.
		// readFully throws EOFException if the input holds fewer bytes.
		if (size - tempSize > 2147483647) {
			throw new BoxException("Object Description too large");
		}
		data = new byte[(int) (size - tempSize)];
		

		input.readFully(data);
		return tempSize + data.length;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("ObjectDesciptor ");
		s.append(super.toString()).append(" length: ").append(data.length);

		return s.toString();
	}
}
