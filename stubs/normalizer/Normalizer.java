// Stand-in for normalizer.Normalizer (not served by any registry): Unicode normalization through java.text.Normalizer.
package normalizer;

public class Normalizer {
	/** Composed form (NFC), so names typed or read from a decomposing file system match as one key. */
	public static String normalize(String s) {
		return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC);
	}
}
