package media.player.impl;

public class RgbValue {

	public boolean present;

	public int value;
}
