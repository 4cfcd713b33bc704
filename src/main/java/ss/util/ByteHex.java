package ss.util;

/**
 * Hex text to bytes.
 */
public class ByteHex {

	/** the bytes of a hex string, two digits per byte */
	public static byte[] convert(String hex) {
		hex = hex.trim();
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return out;
	}
}
