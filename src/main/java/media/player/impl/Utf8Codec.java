package media.player.impl;

import java.nio.charset.StandardCharsets;

/** UTF-8 text of box fields. */
public class Utf8Codec {

	public static String decodeUtf8(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.UTF_8);
	}
}
