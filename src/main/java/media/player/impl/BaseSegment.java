package media.player.impl;

/** An edge of the sound graph between two nodes, with bounds on its length in seconds. */
public abstract class BaseSegment {
	protected int startGroupId = -1;
	protected int endGroupId = -1;
	private double minLength = 0;
	private double maxLength = 0;

	public int getStartNode() {
		return startGroupId;
	}

	public int getEndNode() {
		return endGroupId;
	}

	public double getMinLength() {
		return minLength;
	}

	public double getMaxLength() {
		return maxLength;
	}

	public void setLowerBound(double length) {
		maxLength = length;
	}

	public void setUpperBound(double length) {
		minLength = length;
	}
}
