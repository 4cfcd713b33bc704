package media.player.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frames of one elementary stream file. Its stream is described by
 * getWidth (object type), getHeight (stream type), getTrackCount (buffer
 * size) and getTrackInfo (decoder specific info).
 */
public abstract class MediaFileParser {
	private InputStream stream = null;
	private long startTime = 0;
	private long endTime = 0;
	private boolean rangeSet = false;

	/** The next frame, or null at the end of the stream. */
	public abstract AudioFrame createTrack() throws IOException;

	public abstract int getTrackCount();

	public abstract BaseDescriptor getTrackInfo();

	public abstract int getWidth();

	public abstract int getHeight();

	/** The stream offset for the time; a stream without index starts over from 0. */
	public long seek(long sampleStartTime) {
		return 0;
	}

	public void init(int size, InputStream stream) throws IOException {
		this.stream = stream;
	}

	public InputStream getInputStream() {
		return stream;
	}

	/** Limits the frames to the given time range. */
	public void setRange(long start, long end) {
		startTime = start;
		endTime = end;
		rangeSet = true;
	}

	public boolean isRangeSet() {
		return rangeSet;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void close() {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
		}
		stream = null;
	}
}
