package media.player.impl;

/** One coded access unit (audio or video frame) with its timing. */
public class AudioFrame {
	public byte[] data;
	public int length;
	/** presentation time in ms */
	public long timestamp;
	/** decoding time in ms */
	public long decodeTime;
	public int rate;
	public boolean keyFrame;
	public int channel;

	/**
	 * A frame whose time is counted in units of 1/rate seconds (samples of
	 * the stream's rate); a rate of 0 means the time is in ms already.
	 */
	public AudioFrame(byte[] data, int length, long time, int rate, boolean keyFrame) {
		this.data = data;
		this.length = length;
		this.timestamp = rate > 0 ? time * 1000 / rate : time;
		this.decodeTime = this.timestamp;
		this.rate = rate;
		this.keyFrame = keyFrame;
	}

	public AudioFrame(byte[] data, int length, long startTime, long endTime, boolean keyFrame) {
		this(data, length, startTime, 0, keyFrame);
		this.decodeTime = endTime;
	}

	public AudioFrame(byte[] data, int length, long pts, long dts, int rate, boolean keyFrame) {
		this(data, length, pts, rate, keyFrame);
		this.decodeTime = rate > 0 ? dts * 1000 / rate : dts;
	}
}
