// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): answers a request: login and sessions, the library's DMAP answers, song streams.
package de.kapsi.net.daap;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import de.kapsi.net.daap.chunks.ContainerChunk;
import de.kapsi.net.daap.chunks.IntChunk;

public class DaapRequestProcessor {
	private final DaapResponseFactory factory;

	public DaapRequestProcessor(DaapResponseFactory factory) {
		this.factory = factory;
	}

	public DaapResponse process(DaapRequest request) throws IOException {
		DaapServerBIO server = request.getConnection().server;
		if (request.isUnknownRequest())
			return factory.createNotFoundResponse(request);
		if (!request.isServerInfoRequest() && !request.isContentCodesRequest()) {
			if (server.requiresAuthentication() && !authenticate(server, request))
				return factory.createAuthResponse(request);
			if (request.isLoginRequest()) {
				ContainerChunk r = new ContainerChunk("mlog", "dmap.loginresponse");
				r.add(new IntChunk("mstt", "dmap.status", 200, 4));
				r.add(new IntChunk("mlid", "dmap.sessionid", server.newSession(), 4));
				return factory.createChunkResponse(request, r);
			}
			if (!server.isSession(request.getSessionId()))
				return factory.createForbiddenResponse(request);
			if (request.isLogoutRequest()) {
				server.endSession(request.getSessionId());
				return factory.createNoContentResponse(request);
			}
			if (request.isSongRequest())
				return stream(server, request);
		}
		Object chunk = server.library.select(request);
		if (chunk == null)
			return factory.createNotFoundResponse(request);
		return factory.createChunkResponse(request, chunk);
	}

	/** HTTP Basic: "Authorization: Basic base64(user:password)". */
	private boolean authenticate(DaapServerBIO server, DaapRequest request) {
		String auth = request.getHeader("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			return false;
		String up;
		try {
			up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		int colon = up.indexOf(':');
		if (colon < 0)
			return false;
		return server.authenticator.authenticate(up.substring(0, colon), up.substring(colon + 1), request.getPath());
	}

	/** The song's file, from the offset of a "Range: bytes=N-" header on. */
	private DaapResponse stream(DaapServerBIO server, DaapRequest request) throws IOException {
		Song song = server.library.getSong(request);
		Object source = song == null || server.streamSource == null ? null : server.streamSource.getSource(song);
		if (!(source instanceof FileInputStream))
			return factory.createNotFoundResponse(request);
		FileInputStream in = (FileInputStream) source;
		long length = in.getChannel().size();
		long offset = 0;
		String range = request.getHeader("Range");
		if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
			try {
				offset = Math.min(length, Long.parseLong(range.substring(6, range.indexOf('-')).trim()));
			} catch (NumberFormatException e) {
			}
		}
		in.getChannel().position(offset);
		return factory.createAudioResponse(request, in, offset, length);
	}
}
