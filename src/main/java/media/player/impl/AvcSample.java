/*
 * Holds one media sample's timing, sync flag and payload. The payload is either given as a byte
 * array or read on demand from a RandomAccessFile at a stored offset. getData calls readSample the
 * first time, which either strips an optional header whose fields are read big-endian or rebuilds
 * length-prefixed NAL units behind four-byte start codes. In both cases size is updated to the
 * number of bytes actually kept.
 */
package media.player.impl;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AvcSample {

	private static final byte START_CODE[];
	private static final int START_CODE_LENGTH;

	public AvcSample(RandomAccessFile randomaccessfile, int i, double d,
			double d1, boolean flag, int j, long l, boolean flag1,
			boolean flag2, int k, int i1) {

		nalLengthBytes = new byte[4];

		randomAccessFile = randomaccessfile;

		data = null;
		size = i;
		startTime = d;
		endTime = d1;
		syncFlag = flag;
		index = j;
		fileOffset = l;
		hasHeader = flag1;
		hasFlagByte = flag2;
		headerIntBytes = k;
		timestampBytes = i1;
		headerStripped = flag1;
		headerInt = 0;
		timestamp = 0L;
		lengthPrefixed = false;
		nalLengthSize = 0;
	}

	public AvcSample(byte abyte0[], int i, double d, double d1, boolean flag,
			int j, long l) {
		this(abyte0, i, d, d1, flag, j, l, false, 0, 0L);
	}

	public AvcSample(byte abyte0[], int i, double d, double d1, boolean flag,
			int j, long l, boolean flag1, int sc, long sn) {
		nalLengthBytes = new byte[4];
		randomAccessFile = null;
		data = abyte0;
		size = i;
		startTime = d;
		endTime = d1;
		syncFlag = flag;
		index = j;
		fileOffset = l;
		hasHeader = flag1;
		hasFlagByte = false;
		headerIntBytes = 0;
		timestampBytes = sc;
		headerStripped = flag1;
		headerInt = 0;
		timestamp = sn;
		lengthPrefixed = false;
		nalLengthSize = 0;
	}

	// Reads length-prefixed NAL units and stores each one behind a start code
	private void readNalUnits(RandomAccessFile randomaccessfile )
			throws IOException, BoxException {
		int i;
		int j, offset;
		boolean flag;

		// The buffer gets 32 * (START_CODE_LENGTH - 1) = 96 bytes beyond size. This leaves room
		// for start codes that are longer than the length prefixes they replace: with two-byte
		// prefixes, each unit grows by two bytes.
		i = size + 32 * (START_CODE_LENGTH - 1);
		data = new byte[i];
		offset = 0;
		j = 0;
		do {
			// j counts input bytes consumed, prefixes included, while offset counts output bytes,
			// so size ends as the rebuilt length.
			if (j >= size) {
				size = offset;
				return;
			}
			System.arraycopy(START_CODE, 0, data, offset, START_CODE_LENGTH);
			offset += START_CODE_LENGTH;
			flag = randomaccessfile.read(nalLengthBytes, 0, nalLengthSize) == nalLengthSize;

			if (!flag)
				throw new BoxException("Error reading nalLengthBytes");
			int l = 0;
			for (int k = 0; k < nalLengthSize; k++) {
				// The length prefix is big-endian: with nalLengthSize 2 and bytes 0x01 0x2C, l =
				// 256 + 44 = 300.
				l += (nalLengthBytes[k] & 0xff) << 8
						* (nalLengthSize - 1 - k);
			}

			if (randomaccessfile.read(data, offset, l) != l)
				throw new BoxException("Error reading nalLengthBytes");
			offset += l;
			j += nalLengthSize + l;
		} while (true);
	}

	public byte[] getData() throws IOException {
		// For array-backed samples, data was set in the constructor, so no file is read here.
		if (data == null)
			readSample(randomAccessFile);
		return data;
	}

	public final double getEndTime() {
		return endTime;
	}

	public int getSize() {
		return size;
	}

	public final double getStartTime() {
		return startTime;
	}

	public final int getIndex() {
		return index;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isHeaderStripped() {
		return headerStripped;
	}

	public final boolean isSync() {
		return syncFlag;
	}

	public final void readSample(RandomAccessFile randomaccessfile)
			throws IOException {
		randomaccessfile.seek(fileOffset);
		if (lengthPrefixed) {
			readNalUnits(randomaccessfile);
		} else {
			// Header bytes count toward the stored size, so they are subtracted before the buffer
			// is allocated; readFully then reads exactly the rest of the sample.
			if (hasHeader)
				size -= readHeader(randomaccessfile);
			data = new byte[size];
			randomaccessfile.readFully(data);
		}
	}

	// Reads the big-endian sample header fields and returns the number of bytes consumed
	private int readHeader(RandomAccessFile randomaccessfile) throws IOException {
		int i = 0;
		headerStripped = true;
		if (hasFlagByte) {
			// The top bit of the flag byte decides whether the header fields follow; when it is
			// clear, only the flag byte counts as consumed. Example: a flag byte, two header bytes
			// and four timestamp bytes return 1 + 2 + 4 = 7.
			headerStripped = (randomaccessfile.read() & 0x80) == 128;
			i++;
		}
		if (headerStripped) {
			headerInt = 0;
			for (int j = headerIntBytes - 1; j >= 0; j--){
			headerInt |= randomaccessfile.read() << 8 * j;
			}

			i += headerIntBytes;
			timestamp = 0L;
			for (int k = timestampBytes - 1; k >= 0; k--){
				timestamp |= (long) (randomaccessfile.read()) << 8 * k;
			}

			i += timestampBytes;
			return i;
		} else {
			return i;
		}
	}

	static {
		// The start code is {0, 0, 0, 1}.
		byte abyte0[] = new byte[4];
		abyte0[3] = 1;
		START_CODE = abyte0;
		START_CODE_LENGTH = START_CODE.length;
	}

	private RandomAccessFile randomAccessFile = null;
	private byte data[] = null;
	private int size = 0;
	private double startTime = 0.0D;
	private double endTime = 0.0D;
	private boolean syncFlag = false;
	private int index = 0;
	private long fileOffset = 0L;
	private boolean hasHeader = false;
	private boolean hasFlagByte = false;
	private int headerIntBytes = 0;
	private int timestampBytes = 0;
	private boolean headerStripped = false;
	private int headerInt = 0;
	private long timestamp = 0L;
	private boolean lengthPrefixed = false;
	private int nalLengthSize = 0;
	private byte nalLengthBytes[] = null;
}
