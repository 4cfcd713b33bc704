package media.player.impl;

public abstract class BaseSegment extends SegmentInfo {

	public int getStartNode() {
		return 0;
	}

	public int getEndNode() {
		return 0;
	}

	public double getUpperBound() {
		return 0;
	}

	public double getLowerBound() {
		return 0;
	}

	public void setLowerBound(double arg0) {
	}

	public void setUpperBound(double arg0) {
	}
}
