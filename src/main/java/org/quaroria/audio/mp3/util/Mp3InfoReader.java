package org.quaroria.audio.mp3.util;

import java.io.IOException;

import org.quaroria.RAFile;

/**
 * Reads where the MPEG audio frames of an mp3 file start.
 */
public class Mp3InfoReader {

	/**
	 * @return the offset after the ID3v2 tags at the start of the file (0 if it has none)
	 */
	public long findDataStart(RAFile raf) throws IOException {
		long start = 0;
		byte[] h = new byte[10];
		while (true) {
			raf.seek(start);
			if (raf.read(h) != h.length) break;
			if (h[0] != 'I' || h[1] != 'D' || h[2] != '3') break;
			// the tag size is a syncsafe integer: 4 x 7 bits, without the 10 byte header
			int size = ((h[6] & 0x7f) << 21) | ((h[7] & 0x7f) << 14) | ((h[8] & 0x7f) << 7) | (h[9] & 0x7f);
			start += 10 + size;
			if ((h[5] & 0x10) != 0) start += 10; // footer present
		}
		return start;
	}
}
