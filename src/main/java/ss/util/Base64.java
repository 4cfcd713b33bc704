package ss.util;

/**
 * Base64 text for binary data.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** decodes the text; line breaks and other characters outside the alphabet are skipped */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
