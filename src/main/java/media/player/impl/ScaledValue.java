package media.player.impl;

public class ScaledValue {

	public double evaluate(double arg0) {
		return 0;
	}

	public void combine(ScaledValue arg0) {
	}

	public ScaledValue(double arg0) {
	}

	public ScaledValue(long arg0) {
	}
}
