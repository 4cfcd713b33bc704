package media.player.impl;

public class DoubleState extends Sample {

	public double getValue() {
		return 0;
	}

	public DoubleState(double arg0) {
	}
}
