/*
 * Holds an "mdat" payload in memory as a list of byte-array chunks and serves byte ranges from it.
 * parse stores the whole payload as one chunk and records its file offset, so callers can ask for
 * ranges either by file position or by payload position.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

public class MediaDataBox extends Box {
	private long dataSize = 0L;
	private Vector chunks = null;
	private ChunkEntry chunkEntry = null;
	private long dataOffset = 0L;

	public MediaDataBox() throws BoxException {
		dataSize = 0L;
		chunks = new Vector();
		chunkEntry = new ChunkEntry(0L);
		super.init(null, "mdat", null);
	}

	/**
	 * When absolute is false, l is treated as a file position and moved into the payload by
	 * subtracting dataOffset. For example, dataOffset 1000 and l 1010 check payload bytes 10 up to
	 * 10 + len.
	 */
	public boolean hasRange(boolean absolute, long l, int len) {
		if (!absolute) {
			l -= dataOffset;
		}
		if (l + len > dataSize)
			return false;
		else
			return true;
	}

	public byte[] readRange(boolean absolute, long l, int len) throws BoxException {
		int ndx;
		byte abyte0[], abyte1[];
		long rem;
		if (!absolute) {
			l -= dataOffset;
		}
		if (l + len > dataSize) {
			throw new BoxException();
		}
		rem = l;
		ndx = 0;
		// find the chunk that holds the first byte
		for (abyte0 = (byte[]) chunks.elementAt(ndx); rem >= (long) abyte0.length; abyte0 = (byte[]) chunks
				.elementAt(ndx)) {
			rem -= abyte0.length;
			ndx++;
		}

		abyte1 = new byte[len];
		int off2 = 0;
		int clen;
		clen = abyte0.length - (int) rem;
		if (len <= clen)
			clen = len;
		System.arraycopy(abyte0, (int) rem, abyte1, off2, clen);
		len -= clen;
		off2 += clen;
		// Copying continues chunk by chunk until len bytes have been gathered.
		while (len > 0) {
			ndx++;
			abyte0 = (byte[]) chunks.elementAt(ndx);
			clen = abyte0.length;
			if (len <= clen)
				clen = len;
			System.arraycopy(abyte0, 0, abyte1, off2, clen);
			len -= clen;
			off2 += clen;
		}
		return abyte1;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + dataSize;
	}

	@Override
	public long parse(DataInput datainput, long l, long size)
			throws IOException, BoxException {

		byte abyte1[] ;
		if (size > 2147483647L) {
			throw new BoxException();
		}

		abyte1 = new byte[(int) size];
		datainput.readFully(abyte1);
		chunks.addElement(abyte1);

		dataOffset = l;
		dataSize = size;
		return size;
	}

	@Override
	public String toString() {
		return (new StringBuilder("MediaData size: ")).append(dataSize).toString();
	}
}
