package media.player.impl;

/** A time field of a switch that times its switching (SFTime). */
public class TimerAttribute extends AbstractNode {
	private double time = 0;

	public TimerAttribute(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	public double getTime() {
		return time;
	}

	public void copyFrom(Attribute n) {
		time = ((TimerAttribute) n).time;
	}

	public void applyValue(Sample v) {
		if (v != null)
			time = ((DoubleState) v).getValue();
	}
}
