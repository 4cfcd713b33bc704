/*
 * Parses an AVI (RIFF) file from a stream and splits its interleaved chunks by stream. The
 * constructor walks the hdrl list and builds one AviStreamInfo per strl list from its strh and
 * strf chunks. It then skips ahead to the movi list and stops at the start of its data. Callers
 * enable the streams they want, call startReading, then open one StreamHandle per enabled stream.
 * readSample pulls chunks lazily from the shared input and queues each chunk for its owning
 * stream, so these reads go through synchronized methods on one object.
 */
package media.player.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class AviReader {
	private RiffInput reader;
	private int streamCount;
	private AviStreamInfo[] streams;
	private int currentStream;
	private boolean[] enabled;
	private boolean started;
	private Vector[] queues;
	private boolean[] taken;
	private String streamType;
	private String handler;
	private long scale;
	private long rate;
	private long frameDuration;
	private long maxRate;
	private int moviRemaining;
	private static boolean trace = false;
	private boolean initialized;

	public AviReader(InputStream inputStream) throws IOException {
		reader = null;
		streamCount = 0;
		streams = null;
		currentStream = 0;
		enabled = null;
		started = false;
		queues = null;
		taken = null;
		streamType = null;
		handler = null;
		scale = 0L;
		rate = 0L;
		frameDuration = 0L;
		maxRate = 0L;
		moviRemaining = 0;
		initialized = true;
		// Header parsing must come before parseMovi: it sizes the per-stream arrays from the avih
		// stream count and leaves the input just after hdrl.
		reader = new RiffInput(inputStream);
		parseHeader();
		parseMovi();
	}

	/**
	 * Disabling drops any queued chunks; after that readSample returns -1 for this stream, and
	 * chunks routed to it are no longer queued.
	 */
	public synchronized void release(int streamIndex) {
		if (enabled[streamIndex]) {
			enabled[streamIndex] = false;
			queues[streamIndex].removeAllElements();
			queues[streamIndex] = null;
		}
	}

	public synchronized void startReading() {
		started = true;
	}

	/**
	 * Called from readMainHeader once the avih stream count is known; currentStream starts at -1
	 * so the first strl list in readList moves it to 0.
	 */
	private void initStreams(int count) {
		streamCount = count;
		streams = new AviStreamInfo[count];
		currentStream = -1;
		enabled = new boolean[count];
		queues = new Vector[count];
		taken = new boolean[count];
	}

	/**
	 * "any" and "media" take a 1-based index, "id" a 0-based one, and "video"/"audio" pick the
	 * index-th stream of that kind counting from 1. Returns -2 when nothing matches and -1 for an
	 * unknown kind. With streams video, audio, audio, findStream("audio", 2) counts the audio
	 * streams as 1 then 2 and returns 2.
	 */
	public int findStream(String type, int index) {
		int result = -2;
		if (type.equalsIgnoreCase("any") || type.equalsIgnoreCase("media")) {
			if (index <= getStreamCount())
				result = index - 1;
		} else if (type.equalsIgnoreCase("id")) {
			if (index < getStreamCount())
				result = index;
		} else if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
			boolean isVideo = type.equalsIgnoreCase("video");
			int count = 1;
			for (int i = 0; i < getStreamCount(); i++) {
				if (getStream(i).isVideo() == isVideo) {
					if (count == index) {
						result = i;
						break;
					}
					count++;
				}
			}

		} else {
			result = -1;
		}
		return result;
	}

	public long getMaxRate() {
		return maxRate;
	}

	/**
	 * Reads chunk headers inside movi until one data chunk is found or moviRemaining reaches zero,
	 * in which case it returns null. An id is two decimal digits of stream number followed by db,
	 * dc or wb. Any other id, or a number outside the stream range, goes through the
	 * NumberFormatException path and is skipped along with its pad byte. Zero-length data chunks
	 * are consumed but not returned.
	 */
	private ByteArraySource readChunk() throws IOException {
		int consumed = 0;
		ByteArraySource chunk = null;
		while (moviRemaining > 0 && chunk == null) {
			String id = reader.readString(4);
			consumed += 4;
			int size = reader.readNumber(4);
			consumed += 4;
			// The size is checked against what is left of movi after the 8 header bytes, so a bad
			// length cannot read past the list.
			if (size < 0 || size > moviRemaining - consumed)
				throw new IOException(
						(new StringBuilder()).append("AVI invalid chunk size : ").append(size).toString());
			try {
				int streamNumber = Integer.parseInt(id.substring(0, 2));
				String kind = id.substring(2);
				if (!kind.equalsIgnoreCase("db") && !kind.equalsIgnoreCase("dc")
						&& !kind.equalsIgnoreCase("wb"))
					throw new NumberFormatException();
				if (streamNumber < 0 || streamNumber >= streamCount)
					throw new NumberFormatException();
				if (size > 0) {
					byte[] data = new byte[size];
					reader.readFully(data, 0, size);
					chunk = new ByteArraySource(streamNumber, data);
					consumed += size;
					// RIFF chunks are padded to even length: a 7-byte chunk reads 7 bytes, skips
					// 1, and takes 4+4+7+1 = 16 bytes off moviRemaining.
					if ((size & 1) != 0) {
						skipBytes(1);
						consumed++;
					}
				}
			} catch (NumberFormatException ex) {
				if ((size & 1) != 0)
					size++;
				skipBytes(size);
				consumed += size;
			}
			moviRemaining -= consumed;
			consumed = 0;
		}
		return chunk;
	}

	public int getStreamCount() {
		return streamCount;
	}

	/**
	 * Each enabled stream can be opened once, and only after startReading; every other case throws
	 * IllegalStateException.
	 */
	public synchronized StreamHandle openStream(int streamIndex) {
		StreamHandle handle = null;
		if (!started)
			throw new IllegalStateException();
		if (!enabled[streamIndex])
			throw new IllegalStateException();
		if (taken[streamIndex]) {
			throw new IllegalStateException();
		} else {
			handle = new StreamHandle(this, streamIndex);
			taken[streamIndex] = true;
			return handle;
		}
	}

	public AviStreamInfo[] getStreams() {
		return streams;
	}

	public AviStreamInfo getStream(int index) {
		return streams[index];
	}

	/**
	 * Skips JUNK/JUNQ chunks and any LIST other than movi. On return the input sits at the first
	 * chunk inside movi. moviRemaining holds the list size minus its 4-byte type, which readChunk
	 * uses as its bound.
	 */
	private void parseMovi() throws IOException {
		boolean moviFound = false;
		int remaining = 0;
		while (!moviFound) {
			String id = reader.readString(4);
			if (id.equalsIgnoreCase("JUNK") || id.equalsIgnoreCase("JUNQ")) {
				skipChunk();
				continue;
			}
			if (!id.equals("LIST"))
				throw new IOException(
						(new StringBuilder()).append("AVI expected 'LIST' for movi got : ").append(id).toString());
			remaining = reader.readNumber(4);
			String listType = reader.readString(4);
			remaining -= 4;
			if (listType.equals("movi")) {
				moviFound = true;
			} else {
				skipBytes(remaining);
				remaining = 0;
			}
		}
		moviRemaining = remaining;
	}

	private void parseHeader() throws IOException {
		String id = reader.readString(4);
		if (!id.equals("RIFF"))
			throw new IOException((new StringBuilder()).append("AVI not a riff file : ").append(id).toString());
		// The RIFF size is read and ignored; parsing relies on the inner list sizes.
		reader.readNumber(4);
		String formType = reader.readString(4);
		if (!formType.equals("AVI "))
			throw new IOException((new StringBuilder()).append("AVI invalid type : ").append(formType).toString());
		else
			parseHdrl();
	}

	/**
	 * Reads the avih body, whose eighth 32-bit field is the stream count, and skips any bytes
	 * beyond the 56 it reads. Returns the declared body size, which does not count the size field.
	 */
	private int readMainHeader() throws IOException {
		int consumed = 0;
		int size = reader.readNumber(4);
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		int count = reader.readNumber(4);
		consumed += 4;
		// stream ids in the movi list are two decimal digits
		if (count < 0 || count > 100)
			throw new IOException((new StringBuilder()).append("AVI invalid stream count : ").append(count).toString());
		initStreams(count);
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		if (size > consumed)
			skipBytes(size - consumed);
		return size;
	}

	/**
	 * Returns the full length of one hdrl entry: 4 for the id, the body size from the helper, and
	 * 4 for the size field the helper read.
	 */
	private int readHeaderChunk() throws IOException {
		int consumed = 0;
		String id = reader.readString(4);
		consumed += 4;
		if (id.equals("avih")) {
			consumed += readMainHeader();
		} else if (id.equals("LIST"))
			consumed += readList();
		else
			consumed += skipChunk();
		return consumed + 4;
	}

	/**
	 * Subtracts each entry's full length from the list size, less its 4-byte type, until nothing
	 * remains.
	 */
	private void parseHdrl() throws IOException {
		String id = reader.readString(4);
		if (!id.equals("LIST"))
			throw new IOException(
					(new StringBuilder()).append("AVI expected 'LIST' for hdrl got : ").append(id).toString());
		int remaining = reader.readNumber(4);
		String listType = reader.readString(4);
		remaining -= 4;
		if (!listType.equals("hdrl"))
			throw new IOException((new StringBuilder()).append("AVI expected 'hdrl' got : ").append(listType).toString());
		do {
			if (remaining <= 0)
				break;
			remaining -= readHeaderChunk();
		} while (true);
	}

	/**
	 * Each strl list advances currentStream, so its strh and strf chunks fill the next slot; other
	 * lists are skipped whole. Returns the list size, which includes its type field.
	 */
	private int readList() throws IOException {
		int size = reader.readNumber(4);
		int total = size;
		String type = reader.readString(4);
		size -= 4;
		if (type.equals("strl")) {
			currentStream++;
			do {
				if (size <= 0)
					break;
				size -= readStreamChunk();
			} while (true);
			return total;
		} else {
			skipBytes(size);
			return total;
		}
	}

	/**
	 * Builds the AviStreamInfo for the current stream using the type, handler, scale, rate and
	 * duration saved by the preceding strh, so strh must come first in each strl. For vids it
	 * reads the bitmap header (width, height, bit count). For auds it reads the wave format
	 * fields, plus the 2-byte extra-size field when the chunk is over 16 bytes. Other types keep
	 * only the header values.
	 */
	private int readStreamFormat() throws IOException {
		int consumed = 0;
		int size = reader.readNumber(4);
		// Throws if no strh has been seen or there are more strl lists than the avih stream count.
		if (streams == null || currentStream < 0 || currentStream >= streams.length || streamType == null)
			throw new IOException("AVI unexpected stream format");
		if (streamType.equals("vids")) {
			reader.readNumber(4);
			consumed += 4;
			int width = reader.readNumber(4);
			consumed += 4;
			int height = reader.readNumber(4);
			consumed += 4;
			reader.readNumber(2);
			consumed += 2;
			int bitCount = reader.readNumber(2);
			consumed += 2;
			reader.readNumber(4);
			consumed += 4;
			reader.readNumber(4);
			consumed += 4;
			reader.readNumber(4);
			consumed += 4;
			reader.readNumber(4);
			consumed += 4;
			reader.readNumber(4);
			consumed += 4;
			reader.readNumber(4);
			consumed += 4;
			streams[currentStream] = new AviStreamInfo(streamType, handler, scale, rate, frameDuration, bitCount, width,
					height);
		} else if (streamType.equals("auds")) {
			int formatTag = reader.readNumber(2);
			consumed += 2;
			int channels = reader.readNumber(2);
			consumed += 2;
			int sampleRate = reader.readNumber(4);
			consumed += 4;
			reader.readNumber(4);
			consumed += 4;
			reader.readNumber(2);
			consumed += 2;
			int bitsPerSample = reader.readNumber(2);
			consumed += 2;
			boolean flag = false;
			if (size > 16) {
				reader.readNumber(2);
				consumed += 2;
			}
			streams[currentStream] = new AviStreamInfo(streamType, handler, scale, rate, frameDuration, formatTag,
					sampleRate, bitsPerSample, channels);
		} else {
			streams[currentStream] = new AviStreamInfo(streamType, handler, scale, rate, frameDuration);
		}
		if (size > consumed)
			skipBytes(size - consumed);
		return size;
	}

	/**
	 * Saves the header values for the following strf, and keeps maxRate as the largest duration
	 * across streams.
	 */
	private int readStreamHeader() throws IOException {
		int consumed = 0;
		int size = reader.readNumber(4);
		String type = reader.readString(4);
		consumed += 4;
		String handlerName = reader.readString(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		long newScale = reader.readNumber(4);
		consumed += 4;
		long newRate = reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		int length = reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		reader.readNumber(4);
		consumed += 4;
		streamType = type;
		handler = handlerName;
		scale = newScale;
		rate = newRate;
		frameDuration = 0L;
		if (newRate != 0L) {
			// The stream length is length × scale / rate seconds, in milliseconds. For scale 1,
			// rate 25 and length 250 this gives 1000 × 250 / 25 = 10000. A zero rate leaves it 0.
			frameDuration = (1000L * newScale * (long) length) / newRate;
			if (frameDuration > maxRate)
				maxRate = frameDuration;
		}
		if (size > consumed)
			skipBytes(size - consumed);
		return size;
	}

	/**
	 * Same layout as readHeaderChunk, but for the entries of one strl list.
	 */
	private int readStreamChunk() throws IOException {
		int consumed = 0;
		String id = reader.readString(4);
		consumed += 4;
		if (id.equals("strh")) {
			consumed += readStreamHeader();
		} else if (id.equals("strf"))
			consumed += readStreamFormat();
		else
			consumed += skipChunk();
		return consumed + 4;
	}

	/**
	 * Reads chunks until this stream's queue has data or movi runs out. Chunks for other enabled
	 * streams wait in their queues, and chunks for streams without a queue are dropped. A chunk is
	 * removed only once exhausted, so draining it may take several calls. Returns -1 when the
	 * stream has no queue or no data is left.
	 */
	public synchronized int readSample(int streamIndex, byte[] buffer, int offset, int length) throws IOException {
		int result = -1;
		if (queues[streamIndex] != null) {
			while (queues[streamIndex].isEmpty()) {
				ByteArraySource chunk = readChunk();
				if (chunk == null)
					break;
				int target = chunk.getTotalLength();
				// The queue index is the chunk's getTotalLength value.
				if (target >= 0 && target < queues.length && queues[target] != null)
					queues[target].addElement(chunk);
			}
			if (!queues[streamIndex].isEmpty()) {
				ByteArraySource head = (ByteArraySource) queues[streamIndex].firstElement();
				result = head.read(buffer, offset, length);
				if (head.isExhausted())
					queues[streamIndex].removeElementAt(0);
			}
		}
		return result;
	}

	/**
	 * Stream selection is fixed once startReading has been called.
	 */
	public synchronized void enableStream(int streamIndex) {
		if (started) {
			throw new IllegalStateException();
		} else {
			enabled[streamIndex] = true;
			queues[streamIndex] = new Vector();
			return;
		}
	}

	// the reader skips in bits
	private final void skipBytes(int count) throws IOException {
		reader.skipBits(count * 8);
	}

	/**
	 * Returns the body size rounded up to even, not counting the 4-byte size field, which callers
	 * add themselves.
	 */
	private int skipChunk() throws IOException {
		int size = reader.readNumber(4);
		if ((size & 1) != 0)
			size++;
		skipBytes(size);
		return size;
	}
}
