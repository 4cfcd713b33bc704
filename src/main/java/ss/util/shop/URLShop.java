package ss.util.shop;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL building helpers.
 */
public class URLShop {

	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** a mail link that tells a friend about SuperSync */
	public static String createTellMyFriends() {
		return "mailto:?subject=" + urlEncode("Check out SuperSync").replace("+", "%20")
				+ "&body=" + urlEncode("SuperSync keeps music libraries in sync: http://vendor.example").replace("+", "%20");
	}
}
