package ss.headless;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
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
		start(tmp, music, port, false);

		// the admin page's "Rescan Now"
		String admin = get(port, "/admin?cmd=rescan&ajax=1");
		assertTrue(admin, admin.length() > 0);
		String info = "";
		for (int i = 0; i < 60 && !info.contains("<Tracks>2</Tracks>"); i++) {
			Thread.sleep(500);
			info = get(port, "/web.cgi?getinfo=1");
		}
		assertTrue(info, info.contains("<Tracks>2</Tracks>"));
	}

	/**
	 * Starts the headless server in this JVM on the music folder and port, with more settings (key, value, ...):
	 * in a thread of its own by Headless.main, or (thread false) as main does, on this thread.
	 */
	public static void start(TemporaryFolder tmp, File music, int port, boolean thread, String... more) throws Throwable {
		SimplePrefs config = new SimplePrefs();
		config.set("MUSIC_DIR", music.getAbsolutePath());
		for (int i = 0; i + 1 < more.length; i += 2)
			config.set(more[i], more[i + 1]);
		config.set("APP_DIR", tmp.newFolder("app").getAbsolutePath());
		config.set("PID_FILE", new File(tmp.getRoot(), "supersync.pid").getAbsolutePath());
		config.set("PORT", port);
		Headless.config = config;
		if (thread) {
			Thread server = new Thread(() -> Headless.main(new String[0]), "Headless");
			server.setDaemon(true);
			server.start();
			return;
		}
		Platform.initPlatform();
		Platform.setHeadless();
		LicenseManager.im = ImpPass.class;
		Headless h = new Headless();
		h.startupProcess(new String[0]);
		h.createApp();
		h.startup();
	}

	/** Starts the headless server as a process of its own in the folder (its supersync.config, html/ and server.log there). */
	public static Process startProcess(File dir, File music, int port) throws IOException {
		Files.write(new File(dir, "supersync.config").toPath(), Arrays.asList("MUSIC_DIR=" + music, "PORT=" + port,
				"APP_DIR=" + new File(dir, "app"), "PID_FILE=" + new File(dir, "app/supersync.pid")));
		Files.createSymbolicLink(new File(dir, "html").toPath(), new File("html").getAbsoluteFile().toPath());
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp", cp,
				"ss.headless.Headless").directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "server.log")).start();
	}

	/** The admin page's "Rescan Now" every 5 s until /web.cgi counts the tracks (a minute at most). */
	public static void rescanUntil(int port, int tracks) throws InterruptedException {
		String info = "";
		for (int i = 0; i < 120 && !info.contains("<Tracks>" + tracks + "</Tracks>"); i++) {
			Thread.sleep(500);
			if (i % 10 == 0)
				get(port, "/admin?cmd=rescan&ajax=1");
			info = get(port, "/web.cgi?getinfo=1");
		}
		assertTrue("server: " + info, info.contains("<Tracks>" + tracks + "</Tracks>"));
	}

	/** The page at the path on the server's port as admin:admin sees it, a byte a char (ISO-8859-1); "" if none yet. */
	public static String get(int port, String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new String(in.readAllBytes(), "ISO-8859-1");
			}
		} catch (Exception notYet) {
			return "";
		}
	}
}
