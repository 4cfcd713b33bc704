package ss.util.shop;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resources from the class path.
 */
public class ResourceShop {

	/** the resource as text, or null when there is no such resource */
	public static String getResourceString(String path) throws IOException {
		InputStream in = ResourceShop.class.getResourceAsStream(path);
		if (in == null)
			return null;
		return FileShop.getContent(in);
	}
}
