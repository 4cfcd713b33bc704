package ss.headless.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.HeadlessTest;
import ss.server.credentials.AccessKind;
import ss.server.credentials.UserList;
import ss.supersync.Directories;
import ss.util.log.DebugLog;

/**
 * The headless server's admin page as a browser uses it: the Logs tab, the Passwords and Advanced tabs.
 */
public class AdminPageTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final int port = 5423;

	private static String admin = "admin:admin";

	@BeforeClass
	public static void startServer() throws Throwable {
		HeadlessTest.start(tmp, tmp.newFolder("music"), port, true);
		for (int i = 0; i < 120 && (UserList.instance == null || UserList.instance.getFirstAdmin() == null); i++)
			Thread.sleep(250);
	}

	@Test
	public void logsTabShowsALineJustLogged() throws Exception {
		DebugLog.println("a line for the Logs tab");
		String log = request("/admin/logs", "id=Log", admin).body;
		assertTrue(log, log.contains("a line for the Logs tab"));
	}

	@Test
	public void changedPasswordAndAdvancedSettingAreKept() throws Exception {
		String kind = AccessKind.displayNames()[AccessKind.admin.ordinal()];
		request("/admin", "tab=Passwords&SAVE=Save&User_0=admin&Pass_0=n3w&Kind_0=" + kind, admin);
		assertEquals(401, request("/admin", null, admin).code);
		admin = "admin:n3w";
		assertEquals(200, request("/admin", null, admin).code);

		request("/admin", "tab=Advanced&SAVE=Save&libraryName=Attic+Shelf&webMaxItems=77", admin);
		assertTrue(request("/admin?tab=Advanced&ajax=1", null, admin).body.contains("Attic Shelf"));
		String prefs = new String(Files.readAllBytes(Directories.instance.getPrefsFile().toPath()), "UTF-8");
		assertTrue(prefs, prefs.contains("Attic Shelf"));
	}

	static class Answer {
		int code;
		String body;
	}

	private static Answer request(String path, String form, String userPass) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes("UTF-8")));
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		Answer a = new Answer();
		a.code = c.getResponseCode();
		try (InputStream in = a.code < 400 ? c.getInputStream() : c.getErrorStream()) {
			a.body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
		}
		return a;
	}
}
