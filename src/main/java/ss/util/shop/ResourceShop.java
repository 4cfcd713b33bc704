package ss.util.shop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resources from the class path.
 */
public class ResourceShop {

	/** the resource as UTF-8 text, or null when there is no such resource */
	public static String getResourceString(String path) throws IOException {
		InputStream in = ResourceShop.class.getResourceAsStream(path);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
