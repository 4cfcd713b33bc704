package ss.util.shop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ss.util.Util;

/**
 * File copying without any GUI, base of FileShop.
 */
public class SimpleFileShop {

	public static void copy(String from, String to) throws IOException {
		copy(new File(from), new File(to));
	}

	public static void copy(File from, File to) throws IOException {
		Util.copyFile(from, to);
	}

	/** copies the stream to its end and closes both */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		copy(in, out, -1, true, true);
	}

	/** copies len bytes (to the end when len is -1); closes neither stream */
	public static void copy(InputStream in, OutputStream out, long len) throws IOException {
		copy(in, out, len, false, false);
	}

	/**
	 * copies len bytes, or to the end of the input when len is -1, then closes the
	 * streams as asked. Throws when the input ends before len bytes.
	 */
	public static void copy(InputStream in, OutputStream out, long len, boolean closeIn, boolean closeOut)
			throws IOException {
		try {
			byte[] buf = new byte[64 * 1024];
			long left = len;
			while (len == -1 || left > 0) {
				int want = (len == -1 || left > buf.length) ? buf.length : (int) left;
				int n = in.read(buf, 0, want);
				if (n < 0) {
					if (len != -1)
						throw new IOException("copy: input ended " + left + " bytes early");
					break;
				}
				out.write(buf, 0, n);
				left -= n;
			}
			out.flush();
		} finally {
			if (closeIn)
				in.close();
			if (closeOut)
				out.close();
		}
	}
}
