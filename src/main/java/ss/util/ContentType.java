package ss.util;

import java.util.HashMap;

/**
 * MIME types of the files the server sends.
 */
public class ContentType {
	public static final String defaultype = "application/octet-stream";
	public static final String texthtml = "text/html";

	static final HashMap<String, String> types = new HashMap<String, String>();
	static {
		String[] t = { "html", texthtml, "htm", texthtml, "txt", "text/plain", "xml", "text/xml", "css", "text/css",
				"js", "application/javascript", "json", "application/json", "jpg", "image/jpeg", "jpeg", "image/jpeg",
				"png", "image/png", "gif", "image/gif", "ico", "image/x-icon", "mp3", "audio/mpeg", "m4a", "audio/mp4",
				"m4p", "audio/mp4", "m4b", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg", "flac", "audio/flac",
				"wav", "audio/wav", "aif", "audio/aiff", "aiff", "audio/aiff", "wma", "audio/x-ms-wma",
				"mp4", "video/mp4", "m4v", "video/mp4", "mov", "video/quicktime", "avi", "video/x-msvideo",
				"m3u", "audio/x-mpegurl", "pdf", "application/pdf" };
		for (int x = 0; x < t.length; x += 2)
			types.put(t[x], t[x + 1]);
	}

	/** the type for the file name's extension */
	public static String guessContentType(String name) {
		int dot = name.lastIndexOf('.');
		String t = dot == -1 ? null : types.get(name.substring(dot + 1).toLowerCase());
		return t == null ? defaultype : t;
	}
}
