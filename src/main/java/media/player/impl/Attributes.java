package media.player.impl;

public class Attributes {

	public static Object create() {
		return null;
	}

	public Attributes resolve(SwitchGroup arg0) {
		return null;
	}
}
