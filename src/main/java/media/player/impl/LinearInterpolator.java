package media.player.impl;

public class LinearInterpolator implements Clock {
	private double lastInput = 0.0;
	private double offset = 0.0;
	private double scale = 0.0;

	public LinearInterpolator() {
		this.scale = 1.0;
	}

	public synchronized double getScale() {
		return scale;
	}

	public double getLastInput() {
		return lastInput;
	}

	public synchronized double interpolate(double t) {

		// Linear in t through (lastInput, offset). After reset(10) and advanceRamp(12, 2.0),
		// interpolate(13) gives 12 + 1*2 = 14.
		return (((t - lastInput) * scale) + offset);

	}

	/**
	 * Resets the clock to the specified offset. The scale factor is set to 1,so
	 * the clock will tick at the same speed as the timebase clock.
	 */
	public synchronized void reset(double offs) {
		this.offset = offs;
		this.lastInput = offs;
		this.scale = 1.0;
	}

	/**
	 * Re-anchors at t first so the output stays continuous when the scale changes.
	 */
	public synchronized void advanceRamp(double t, double newScale) {
		/* Compute new offset by evaluating the old function */
		offset = interpolate(t);
		lastInput = t;
		/* Program the ramp to the new scale value */
		scale = newScale;

	}

	/**
	 * Moves the anchor but keeps the current scale.
	 */
	public synchronized void setAnchor(double t, double u) {
		offset = u;
		lastInput = t;
	}
}
