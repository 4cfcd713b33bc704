package media.player.impl;

public abstract class MediaFileParser {

	public abstract AudioFrame createTrack() throws IOException;

	public abstract int getTrackCount();

	public abstract BaseDescriptor getTrackInfo();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void init(int size, InputStream stream) throws IOException;

	public abstract long seek(long sampleStartTime);

	public void close() {
	}

	public AudioFrame createTrack() {
		return null;
	}
}
