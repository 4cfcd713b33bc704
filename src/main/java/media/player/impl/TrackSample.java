package media.player.impl;

/** A sample read from a track: its bytes and its times in seconds. */
public class TrackSample {
	public byte[] bytes;
	public int length;
	/** presentation time in seconds */
	public double timestamp;
	/** decoding time in seconds */
	public double decodeTime;
	public boolean sync;
	public short flags;

	public TrackSample(byte[] bytes, int length, double timestamp, double decodeTime, boolean sync, short flags) {
		this.bytes = bytes;
		this.length = length;
		this.timestamp = timestamp;
		this.decodeTime = decodeTime;
		this.sync = sync;
		this.flags = flags;
	}

	public TrackSample(byte[] bytes, int length, double timestamp, double decodeTime, boolean sync) {
		this(bytes, length, timestamp, decodeTime, sync, (short) 0);
	}
}
