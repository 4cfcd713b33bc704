package ss.server.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.HeadlessTest;
import ss.net.Client;
import ss.server.DaapSite;

/**
 * Who may do what on the sync server: SuperSyncServerSecurityHandler in front of the started
 * headless server's pages.
 */
public class ServerAccessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int port = 5393;

	@Test
	public void accessRules() throws Throwable {
		HeadlessTest.start(tmp, tmp.newFolder("music"), port, true);
		// the default admin is made once the server runs
		for (int i = 0; i < 120 && UserList.instance.getFirstAdmin() == null; i++)
			Thread.sleep(250);

		UserPassword reader = UserList.instance.getUsers().get(1);
		reader.setUser("reader");
		reader.setPassword("secret");
		reader.setAccess(AccessKind.read);

		// no or wrong credentials: asked for a password in the SuperSync realm
		HttpURLConnection c = open("/web.cgi?getinfo=1", null);
		assertEquals(401, c.getResponseCode());
		assertTrue(c.getHeaderField("WWW-Authenticate"), c.getHeaderField("WWW-Authenticate").contains("realm=\"SuperSync\""));
		assertEquals(401, open("/admin", "admin:wrong").getResponseCode());
		assertEquals(401, open("/web.cgi?getinfo=1", "reader:admin").getResponseCode());
		assertEquals(200, open("/check-server", null).getResponseCode());

		// a read-only user reads the web pages, but neither uploads nor administers
		assertEquals(200, open("/web.cgi?getinfo=1", "reader:secret").getResponseCode());
		assertEquals(403, open("/post.cgi", "reader:secret").getResponseCode());
		assertEquals(403, open("/admin", "reader:secret").getResponseCode());
		assertEquals(200, open("/admin", "admin:admin").getResponseCode());

		// the Bonjour check asks for the server's info without credentials; the other sync commands ask for them
		assertTrue(Client.getServerInfo(new DaapSite("http://127.0.0.1:" + port), false).okToConnect());
		assertEquals(401, open("/sync.cgi?cmd=GetTracks&vers=9", null).getResponseCode());
		// wrong credentials are refused for it too, else the answer tells the client it may do nothing
		assertEquals(401, open("/" + Client.syncCommandURL("ServerInfo"), "reader:wrong").getResponseCode());

		// anonymous web access opens the web pages only
		UserList.instance.anon_web = true;
		assertEquals(200, open("/web.cgi?getinfo=1", null).getResponseCode());
		assertEquals(401, open("/sync.cgi", null).getResponseCode());
		assertEquals(401, open("/admin", null).getResponseCode());
	}

	private static HttpURLConnection open(String path, String userPass) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		if (userPass != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes("UTF-8")));
		return c;
	}
}
