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

	public AudioFrame(byte[] data, int length, long timestamp, int rate, boolean keyFrame) {
		this.data = data;
		this.length = length;
		this.timestamp = timestamp;
		this.decodeTime = timestamp;
		this.rate = rate;
		this.keyFrame = keyFrame;
	}

	public AudioFrame(byte[] data, int length, long startTime, long endTime, boolean keyFrame) {
		this(data, length, startTime, 0, keyFrame);
		this.decodeTime = endTime;
	}

	public AudioFrame(byte[] data, int length, long pts, long dts, int rate, boolean keyFrame) {
		this(data, length, pts, rate, keyFrame);
		this.decodeTime = dts;
	}
}
