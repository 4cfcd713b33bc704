/*
 * Holds a single double that can be set directly, loaded from a DoubleState sample or copied from
 * another DoubleProvider; the static helpers perform the same two casts without an instance.
 */
package media.player.impl;

public final class DoubleValue extends AbstractNode implements DoubleProvider {
	public double value = 0.0;

	public DoubleValue(BaseElement o, int type, int count, int index, String name) {
		super(o, type, count, index, name);
	}

	public DoubleValue(BaseElement o, int type, int count, int index,
			String name, double value) {
		super(o, type, count, index, name);
		this.value = value;
	}

	@Override
	public void applyValue(Sample s) {
		// A null sample leaves the value unchanged; any other sample must be a DoubleState, or the
		// cast throws ClassCastException.
		if (s != null) {
			DoubleState ds = (DoubleState) s;
			this.value = ds.getValue();
		}
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	@Override
	public void copyFrom(Attribute t) {
		DoubleProvider ip = (DoubleProvider) t;
		this.value = ip.getValue();
	}

	/** Extract attribute from a Sample */
	public static double extractStateValue(Sample s) {
		DoubleState ds = (DoubleState) s;
		return ds.getValue();
	}

	/** Extract value from an Attribute */
	public static double extractSourceValue(Attribute t) {
		DoubleProvider ip = (DoubleProvider) t;
		return ip.getValue();
	}
}
