package media.player.impl;

public class SampleBuffer implements Channel {

	public void setIgnored(boolean arg0) {
	}

	public SampleBuffer(int arg0, byte[][] arg1, int[] arg2, long[] arg3, boolean arg4) {
	}
}
