package org.quaroria.audio.mp4.util;

import java.io.IOException;

import org.quaroria.RAFile;

/**
 * Reads where the media data of an MPEG-4 file starts.
 */
public class Mp4InfoReader {

	/**
	 * @return the offset of the payload of the top level mdat box (0 if there is none)
	 */
	public long findDataStart(RAFile raf) throws IOException {
		long len = raf.length();
		long pos = 0;
		byte[] h = new byte[8];
		while (pos + 8 <= len) {
			raf.seek(pos);
			raf.readFully(h);
			long size = ((h[0] & 0xffL) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
			String type = new String(h, 4, 4, "ISO-8859-1");
			int header = 8;
			if (size == 1) {
				// 64 bit size follows the type
				size = raf.readLong();
				header = 16;
			} else if (size == 0) {
				// the box runs to the end of the file
				size = len - pos;
			}
			if ("mdat".equals(type)) return pos + header;
			if (size < header) break;
			pos += size;
		}
		return 0;
	}
}
