package media.player.impl;

public class MediaNode {

	public boolean isIndexed() {
		return false;
	}

	public double rollAttr;

	public float[] translateAttr;

	public boolean isActive() {
		return false;
	}

	public void reset() {
	}

	public void setClampedValue(float arg0) {
	}
}
