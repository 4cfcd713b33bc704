package media.player.impl;

/** The receiving end of a stream of coded frames. */
public interface AudioSink {

	void setStartTime(long time);

	void write(byte[] data, int offset, int length, long timestamp, boolean keyFrame);

	void write(byte[] data, int offset, int length, long timestamp, boolean keyFrame, long decodeTime);

	void abort();

	void endOfStream();
}
