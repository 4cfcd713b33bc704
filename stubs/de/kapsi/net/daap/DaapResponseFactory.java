// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): makes the server's responses.
package de.kapsi.net.daap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.httpclient.util.DateUtil;

import de.kapsi.net.daap.chunks.AbstractChunk;
import de.kapsi.net.daap.chunks.Chunk;

public class DaapResponseFactory {
	private DaapResponse create(DaapRequest request, String status, byte[] body, InputStream stream, long length) {
		DaapResponse r = new DaapResponse(status, body, stream, length);
		r.addHeader("Date", DateUtil.formatDate(new Date()));
		r.addHeader("DAAP-Server", request.getConnection().server.config.getServerName());
		return r;
	}

	DaapResponse createChunkResponse(DaapRequest request, Object chunk) throws IOException {
		DaapResponse r = create(request, "200 OK", AbstractChunk.encode((Chunk) chunk), null, 0);
		r.addHeader("Content-Type", "application/x-dmap-tagged");
		return r;
	}

	/** The song's bytes from offset on, of a file of length bytes (206 with a Content-Range if offset > 0). */
	DaapResponse createAudioResponse(DaapRequest request, InputStream in, long offset, long length) {
		DaapResponse r = create(request, offset > 0 ? "206 Partial Content" : "200 OK", null, in, length - offset);
		r.addHeader("Content-Type", "application/x-dmap-tagged");
		r.addHeader("Accept-Ranges", "bytes");
		if (offset > 0)
			r.addHeader("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
		return r;
	}

	DaapResponse createNoContentResponse(DaapRequest request) {
		return create(request, "204 No Content", new byte[0], null, 0);
	}

	DaapResponse createAuthResponse(DaapRequest request) {
		DaapResponse r = create(request, "401 Unauthorized", new byte[0], null, 0);
		r.addHeader("WWW-Authenticate", "Basic realm=\"" + request.getConnection().server.config.getServerName() + "\"");
		return r;
	}

	DaapResponse createForbiddenResponse(DaapRequest request) {
		return create(request, "403 Forbidden", new byte[0], null, 0);
	}

	public DaapResponse createNotFoundResponse(DaapRequest request) throws IOException {
		return create(request, "404 Not Found", new byte[0], null, 0);
	}
}
