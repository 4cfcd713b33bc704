package media.player.impl;

public class FrameDecoder {

	public void open() {
	}

	public boolean readHeader(byte[] arg0, int arg1, int arg2) {
		return false;
	}

	public void begin() {
	}

	public int decode(byte[] arg0, int arg1, int arg2) {
		return 0;
	}

	public SegmentInfo getInfo() {
		return null;
	}

	public boolean setParams(int[] arg0) {
		return false;
	}

	public void decode(BitReader arg0) {
	}

	public AdtsFrameInfo getResiduals() {
		return null;
	}

	public FrameDecoder(int arg0, int arg1, boolean arg2) {
	}
}
