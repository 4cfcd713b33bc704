package ss.headless;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.license.LicenseManager;
import ss.platform.Platform;
import ss.util.SimplePrefs;

/**
 * Starts the headless program's core as Headless.main does, on a music folder of two tracks,
 * and asks its sync server what it holds.
 */
public class HeadlessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serverListsTheTracksOfItsMusicFolder() throws Throwable {
		File music = tmp.newFolder("music");
		for (String name : new String[] { "tone.mp3", "tone.m4a" })
			Files.copy(getClass().getResourceAsStream("/audio/" + name), new File(music, "a " + name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		int port = 5391;
		SimplePrefs config = new SimplePrefs();
		config.set("MUSIC_DIR", music.getAbsolutePath());
		config.set("APP_DIR", tmp.newFolder("app").getAbsolutePath());
		config.set("PID_FILE", new File(tmp.getRoot(), "supersync.pid").getAbsolutePath());
		config.set("PORT", port);
		Headless.config = config;

		Platform.initPlatform();
		Platform.setHeadless();
		LicenseManager.im = ImpPass.class;
		Headless h = new Headless();
		h.startupProcess(new String[0]);
		h.createApp();
		h.startup();

		// the admin page's "Rescan Now"
		String admin = get("http://localhost:" + port + "/admin?cmd=rescan&ajax=1");
		assertTrue(admin, admin.length() > 0);
		String info = "";
		for (int i = 0; i < 60 && !info.contains("<Tracks>2</Tracks>"); i++) {
			Thread.sleep(500);
			info = get("http://localhost:" + port + "/web.cgi?getinfo=1");
		}
		assertTrue(info, info.contains("<Tracks>2</Tracks>"));
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
