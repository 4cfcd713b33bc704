package ss.server.credentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

import ss.server.NetworkConstants;
import ss.util.Base64;

/**
 * Basic authentication of every request to the SuperSync server against
 * the UserList. The admin pages need an admin, uploads need write access,
 * the check-server ping is open, and the web pages are open without a
 * password when UserList.anon_web is set.
 */
public class SuperSyncServerSecurityHandler extends AbstractHttpHandler implements NetworkConstants {
	private static final long serialVersionUID = 1L;
	public static SuperSyncServerSecurityHandler instance;

	public SuperSyncServerSecurityHandler() {
		instance = this;
	}

	/** puts this handler in front of the context's other handlers */
	public void install(HttpContext context) {
		context.addHandler(0, this);
	}

	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
			throws HttpException, IOException {
		if (pathInContext.startsWith("/check-server"))
			return;
		UserPassword user = authenticate(request);
		if (user == null) {
			if (UserList.instance.anon_web && !isSyncPath(pathInContext)
					|| pathInContext.startsWith(kSyncCGIGet) && kSyncCGICmdServerInfo.equals(request.getParameter("cmd"))
							&& request.getField("Authorization") == null)
				return;
			response.setField("WWW-Authenticate", "basic realm=\"" + kSuperSyncRealm + "\"");
			response.sendError(HttpResponse.__401_Unauthorized);
			request.setHandled(true);
			return;
		}
		AccessKind kind = user.getAccess();
		boolean ok;
		if (pathInContext.startsWith("/admin"))
			ok = kind == AccessKind.admin;
		else if (pathInContext.startsWith(kSyncCGIPost))
			ok = kind.hasWrite();
		else
			ok = kind != AccessKind.none;
		if (!ok) {
			response.sendError(HttpResponse.__403_Forbidden);
			request.setHandled(true);
			return;
		}
		request.setAuthType(HttpServletRequest.BASIC_AUTH);
		request.setAuthUser(user.getUser());
	}

	/** the paths that are never open without a password */
	private boolean isSyncPath(String path) {
		return path.startsWith(kSyncCGIGet) || path.startsWith(kSyncCGIPost) || path.startsWith("/admin")
				|| path.startsWith("/server-info") || path.startsWith("/login");
	}

	/** the user of the request's Basic authorization, null if none matches */
	private UserPassword authenticate(HttpRequest request) {
		String auth = request.getField("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "basic ", 0, 6))
			return null;
		try {
			String userPass = new String(Base64.decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = userPass.indexOf(':');
			if (colon == -1)
				return null;
			return UserList.instance.find(userPass.substring(0, colon), userPass.substring(colon + 1));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** the access kind of the user this request was authenticated as */
	public AccessKind getAccessKind(HttpServletRequest request) {
		String name = request.getRemoteUser();
		if (name == null)
			return AccessKind.none;
		UserPassword p = UserList.instance.find(name);
		return (p != null) ? p.getAccess() : AccessKind.none;
	}
}
