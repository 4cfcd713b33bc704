package org.quaroria.audio.ogg;

import java.io.IOException;

import org.quaroria.RAFile;

/**
 * Reads the page structure of an Ogg file.
 */
public class OggFileReader {

	/**
	 * The header pages (identification, comment, setup) carry granule position 0, or -1
	 * where no packet ends on the page; the audio starts with the first page of a positive
	 * granule position.
	 * 
	 * @return the offset of the first audio page (0 if none was found)
	 */
	public long findDataStart(RAFile raf) throws IOException {
		long len = raf.length();
		long pos = 0;
		byte[] h = new byte[27];
		byte[] segments = new byte[255];
		while (pos + h.length <= len) {
			raf.seek(pos);
			raf.readFully(h);
			if (h[0] != 'O' || h[1] != 'g' || h[2] != 'g' || h[3] != 'S') return 0;
			long granule = 0;
			for (int i = 13; i >= 6; i--)
				granule = (granule << 8) | (h[i] & 0xff);
			if (granule > 0) return pos;
			int count = h[26] & 0xff;
			raf.readFully(segments, 0, count);
			int body = 0;
			for (int i = 0; i < count; i++)
				body += segments[i] & 0xff;
			pos += h.length + count + body;
		}
		return 0;
	}
}
