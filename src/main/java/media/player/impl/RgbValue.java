package media.player.impl;

/** A packed colour value, or none. */
public class RgbValue {
	public boolean present;
	public int value;

	public RgbValue(boolean present, int value) {
		this.present = present;
		this.value = value;
	}
}
