/*
 * Parses an "esds" box by reading its full-box header and keeping every remaining byte as an
 * opaque descriptor payload, which getData hands out as a copy.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * Elementary stream descriptor box ("esds").
 */
public class ElementaryStreamDescriptorBox extends FullBox {
	/**
	 * Data buffer.
	 */
	private byte[] data = null;

	public ElementaryStreamDescriptorBox() throws BoxException {
		super.init(null, "esds", null);
	}

	/**
	 * Returns descriptor data as a buffer.
	 * 
	 * @return a copy of the descriptor data
	 */
	public byte[] getData() {
		// Copying keeps callers from changing the stored payload.
		byte[] _data = new byte[data.length];
		System.arraycopy(data, 0, _data, 0, data.length);
		return _data;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + data.length;
	}

	@Override
	public long parse(final DataInput input, final long filePosition, long size)
			throws IOException, BoxException {
		long bytes = super.parse(input, filePosition, size);
		if (size < 0)
			throw new IOException();
		// The payload is the box size minus the header bytes that super.parse consumed; for a size
		// of 40 with 12 header bytes, 28 bytes are read.
		size -= bytes;
		// The payload must fit in a Java array, so larger sizes are rejected.
		if (size > Integer.MAX_VALUE)
			throw new BoxException();
		data = new byte[(int) size];
		input.readFully(data);
		return bytes + size;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(" ESD:").append(" ").append(
				super.toString()).append(" Data length: ").append(data.length)
				.toString();
	}
}
