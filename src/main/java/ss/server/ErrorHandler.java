package ss.server;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.handler.ErrorPageHandler;
import org.mortbay.util.StringUtil;

/**
 * The server's error page: the status and its reason, without Jetty's banner.
 */
public class ErrorHandler extends ErrorPageHandler {
	private static final long serialVersionUID = 1L;

	protected void writeErrorPage(HttpRequest request, Writer writer, int code, String message) throws IOException {
		if (message == null)
			message = "";
		try {
			// Jetty sends the reason URL-encoded
			message = URLDecoder.decode(message, "UTF-8");
		} catch (IllegalArgumentException e) {
		}
		message = escape(message);
		writer.write("<html>\n<head>\n<title>Error " + code + " " + message + "</title>\n</head>\n<body>\n");
		writer.write("<h2>SuperSync: HTTP ERROR " + code + " " + message + "</h2>\n");
		writer.write("<p>" + escape(request.getPath()) + "</p>\n</body>\n</html>\n");
	}

	private static String escape(String s) {
		return StringUtil.replace(StringUtil.replace(StringUtil.replace(s, "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
	}
}
