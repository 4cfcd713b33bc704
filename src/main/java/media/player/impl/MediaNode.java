package media.player.impl;

import java.util.Enumeration;
import java.util.Vector;

/** A media clip of the sound graph: its duration, its played range, its state and gain. */
public final class MediaNode extends BaseElement implements Consumer {

	/** Duration of the clip in seconds. */
	public final DoubleValue rollAttr = new DoubleValue(this, 0, 0, 0, null);

	/** Start and end of the played range, as fractions of the duration. */
	public final FloatList translateAttr = new FloatList(this, 1, 1, 1, null);

	private final Vector nodes = new Vector();
	private Object userData = null;
	private SoundGraph listener = null;
	private boolean active = false;
	private float gain = 1.0f;

	/** Whether the clip's duration is known. */
	public boolean isIndexed() {
		return rollAttr.getValue() > 0;
	}

	public boolean isActive() {
		return active;
	}

	/** Back to the start: not active. */
	public void reset() {
		active = false;
	}

	/** Sets the gain, clamped to 0..1, and marks the clip active. */
	public void setClampedValue(float value) {
		gain = value < 0f ? 0f : value > 1f ? 1f : value;
		active = true;
	}

	public float getGain() {
		return gain;
	}

	@Override
	public boolean activate(int index, AbstractNode node) {
		if (mode != null)
			mode.markDirty(this);
		return true;
	}

	public void setListener(SoundGraph listener) {
		this.listener = listener;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public Enumeration elements() {
		return nodes.elements();
	}

	@Override
	public void insert(int index, int type, BaseNode node) {
		nodes.insertElementAt(node, Math.min(index, nodes.size()));
	}
}
