package media.player.impl;

public class Utf8Codec {

	public static String decodeUtf8(byte[] arg0, int arg1, int arg2) {
		return null;
	}
}
