// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): an HTTP request of a DAAP client: its kind, the ids in its path, its query and headers.
package de.kapsi.net.daap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

public class DaapRequest {
	private static final Pattern SONGS = Pattern.compile("/databases/(\\d+)/items");
	private static final Pattern SONG = Pattern.compile("/databases/(\\d+)/items/(\\d+)\\.(\\w+)");
	private static final Pattern PLAYLISTS = Pattern.compile("/databases/(\\d+)/containers");
	private static final Pattern PLAYLIST_SONGS = Pattern.compile("/databases/(\\d+)/containers/(\\d+)/items");

	private final DaapConnection connection;
	private final String path;
	private final Map<String, String> query = new HashMap<String, String>();
	private final Map<String, String> headers = new HashMap<String, String>();
	private Pattern kind;
	private int databaseId, itemId;

	/** @param requestLine e.g. "GET /databases/1/items?session-id=5 HTTP/1.1" */
	public DaapRequest(DaapConnection connection, String requestLine) throws URIException {
		this.connection = connection;
		String[] parts = requestLine.trim().split(" +");
		if (parts.length < 2)
			throw new URIException("bad request line: " + requestLine);
		URI uri = new URI(parts[1], true);
		path = uri.getPath();
		String q = uri.getEscapedQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
			}
		}
		for (Pattern p : new Pattern[] { SONGS, SONG, PLAYLISTS, PLAYLIST_SONGS }) {
			Matcher m = p.matcher(path == null ? "" : path);
			if (m.matches()) {
				kind = p;
				databaseId = Integer.parseInt(m.group(1));
				if (m.groupCount() > 1)
					itemId = Integer.parseInt(m.group(2));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public DaapConnection getConnection() {
		return connection;
	}

	String getPath() {
		return path;
	}

	void setHeader(String name, String value) {
		headers.put(name.toLowerCase(), value);
	}

	String getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	private int queryInt(String name) {
		try {
			return Integer.parseInt(query.get(name));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	int getSessionId() {
		return queryInt("session-id");
	}

	int getRevisionNumber() {
		return queryInt("revision-number");
	}

	/** -1 if the client asks for no delta: it wants the revision now. */
	int getDelta() {
		return queryInt("delta");
	}

	/** The chunk names asked for (meta=dmap.itemid,dmap.itemname,...), or null for all. */
	List<String> getMeta() {
		String m = query.get("meta");
		return m == null ? null : Arrays.asList(m.split(","));
	}

	int getDatabaseId() {
		return databaseId;
	}

	/** The song id of a song request, the playlist id of a playlist songs request. */
	int getItemId() {
		return itemId;
	}

	public boolean isServerInfoRequest() {
		return "/server-info".equals(path);
	}

	public boolean isContentCodesRequest() {
		return "/content-codes".equals(path);
	}

	boolean isLoginRequest() {
		return "/login".equals(path);
	}

	boolean isLogoutRequest() {
		return "/logout".equals(path);
	}

	boolean isUpdateRequest() {
		return "/update".equals(path);
	}

	boolean isDatabasesRequest() {
		return "/databases".equals(path);
	}

	boolean isSongsRequest() {
		return kind == SONGS;
	}

	boolean isSongRequest() {
		return kind == SONG;
	}

	boolean isDatabasePlaylistsRequest() {
		return kind == PLAYLISTS;
	}

	boolean isPlaylistSongsRequest() {
		return kind == PLAYLIST_SONGS;
	}

	public boolean isUnknownRequest() {
		return kind == null && !isServerInfoRequest() && !isContentCodesRequest() && !isLoginRequest()
				&& !isLogoutRequest() && !isUpdateRequest() && !isDatabasesRequest();
	}

	@Override
	public String toString() {
		return path + (query.isEmpty() ? "" : " " + query);
	}
}
