package ss.util.shop;

import java.nio.charset.StandardCharsets;

import ss.util.Base64;

/**
 * String helpers.
 */
public class StringShop {

	public static boolean isset(String s) {
		return s != null && s.length() > 0;
	}

	public static String encodeBase64(String s) {
		return Base64.encode(s.getBytes(StandardCharsets.UTF_8));
	}
}
