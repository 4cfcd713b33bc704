package media.player.impl;

public class BoolData extends Sample {

	public boolean getValue() {
		return false;
	}

	public BoolData(boolean arg0) {
	}
}
