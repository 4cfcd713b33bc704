package media.player.impl;

public class Sample2 {

	public byte[] bytes;

	public int length;

	public double decodeTime;

	public long timestamp;
}
