package media.player.impl;

public class EndianUtil {

	public static int swapEndian(int arg0) {
		return 0;
	}
}
