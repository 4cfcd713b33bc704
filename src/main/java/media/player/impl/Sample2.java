package media.player.impl;

public class Sample2 {

	public byte[] bytes;

	public int length;

	public double decodeTime;

	public long timestamp;

	public Sample2(byte[] arg0, int arg1, double arg2, double arg3, boolean arg4, short arg5) {
	}

	public Sample2(byte[] arg0, int arg1, double arg2, double arg3, Object arg4) {
	}
}
