// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a client connection on a blocking socket: reads HTTP requests (kept alive) and writes the responses.
package de.kapsi.net.daap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DaapConnectionBIO extends DaapConnection implements Runnable {
	private final Socket socket;
	private int requests;

	DaapConnectionBIO(DaapServerBIO server, Socket socket) {
		super(server);
		this.socket = socket;
	}

	public void run() {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String line;
			while ((line = readLine(in)) != null) {
				if (line.length() == 0)
					continue;
				DaapRequest request = new DaapRequest(this, line);
				String h;
				while ((h = readLine(in)) != null && h.length() > 0) {
					int colon = h.indexOf(':');
					if (colon > 0)
						request.setHeader(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
				}
				requests++;
				server.processor.process(request).write(this, out);
				out.flush();
				if (line.endsWith("HTTP/1.0") || "close".equalsIgnoreCase(request.getHeader("Connection")))
					break;
			}
		} catch (IOException e) {
		} finally {
			close();
			server.connections.remove(this);
		}
	}

	/** A line without its CR LF, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		if (c == -1 && line.size() == 0)
			return null;
		String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public String toString() {
		return "DaapConnectionBIO " + socket.getRemoteSocketAddress() + " requests=" + requests + (audio ? " streaming" : "");
	}
}
