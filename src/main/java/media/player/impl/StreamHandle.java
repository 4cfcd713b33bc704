package media.player.impl;

import java.io.IOException;

/** An opened stream of an AVI file: reads its samples in order. */
public class StreamHandle {
	private final AviReader reader;
	private final int index;

	public StreamHandle(AviReader reader, int index) {
		this.reader = reader;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/** Reads the next sample's bytes; -1 at the end of the stream. */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return reader.readSample(index, buffer, offset, length);
	}
}
