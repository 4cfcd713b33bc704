package media.player.impl;

public class SegmentGroup {

	public void addStartSegment(SoundSegment arg0) {
	}

	public void addEndSegment(SoundSegment arg0) {
	}

	public Object updateTime(double arg0) {
		return null;
	}

	public Object getId() {
		return null;
	}

	public int getEndCount() {
		return 0;
	}

	public SoundSegment getEndSegment(int arg0) {
		return null;
	}

	public int getStartCount() {
		return 0;
	}

	public SoundSegment getStartSegment(int arg0) {
		return null;
	}

	public void setTime(double arg0) {
	}

	public int size() {
		return 0;
	}

	public SoundSegment get(int arg0) {
		return null;
	}

	public SegmentGroup(int arg0, NodeGraph arg1) {
	}
}
