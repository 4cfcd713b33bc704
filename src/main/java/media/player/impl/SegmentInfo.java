package media.player.impl;

public class SegmentInfo {

	public int getData() {
		return 0;
	}

	public Object getOffset() {
		return null;
	}

	public Object getLength() {
		return null;
	}

	public int getAltData() {
		return 0;
	}

	public Object getAltOffset() {
		return null;
	}

	public Object getAltLength() {
		return null;
	}
}
