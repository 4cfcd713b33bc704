// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): an HTTP response: status, headers, and a DMAP body or a song's stream.
package de.kapsi.net.daap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DaapResponse {
	private final String status;
	private final List<String> headers = new ArrayList<String>();
	private final byte[] body;
	private final InputStream stream;
	private final long length;

	/** @param status e.g. "200 OK"; the body is either bytes, or length bytes of the stream */
	DaapResponse(String status, byte[] body, InputStream stream, long length) {
		this.status = status;
		this.body = body;
		this.stream = stream;
		this.length = body != null ? body.length : length;
	}

	void addHeader(String name, String value) {
		headers.add(name + ": " + value);
	}

	void write(DaapConnection connection, OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + "\r\n");
		for (String h : headers)
			sb.append(h).append("\r\n");
		sb.append("Content-Length: ").append(length).append("\r\n\r\n");
		if (stream == null) {
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			return;
		}
		connection.audio = true;
		try {
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			byte[] buf = new byte[64 * 1024];
			long left = length;
			int n;
			while (left > 0 && (n = stream.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.write(buf, 0, n);
				left -= n;
			}
		} finally {
			connection.audio = false;
			stream.close();
		}
	}

	@Override
	public String toString() {
		return status + " " + length + " bytes";
	}
}
