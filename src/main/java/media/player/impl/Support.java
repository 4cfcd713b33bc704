package media.player.impl;

public class Support {

	public static boolean isAvailable() {
		return false;
	}
}
