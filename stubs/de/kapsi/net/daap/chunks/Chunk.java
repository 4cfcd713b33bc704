// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a DMAP chunk: four-letter code, 4-byte big-endian length, value.
package de.kapsi.net.daap.chunks;

import java.io.IOException;

public interface Chunk {
	/** The four-letter code as a big-endian int. */
	int getContentCode();

	/** The value bytes (for a container, its children's encodings). */
	byte[] value() throws IOException;
}
