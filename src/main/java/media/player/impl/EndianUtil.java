package media.player.impl;

/** Byte order helpers. */
public class EndianUtil {

	public static int swapEndian(int value) {
		return Integer.reverseBytes(value);
	}
}
