package ss.sources;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.server.DaapSite;
import ss.util.thread.UpdateManagerTest;

/**
 * The upload side of NetSourceTest: the desktop program (behind a licence that answers demo) puts its
 * local folder's one track to a headless SuperSync started as a process of its own; the track lands in
 * the server's music folder and the server lists it.
 */
public class NetSourcePutTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process server;

	@After
	public void stopServer() throws Exception {
		if (server != null)
			server.destroyForcibly().waitFor();
	}

	@Test
	public void putCopiesTheLocalTrackIntoTheServersMusicFolder() throws Exception {
		int port = 5444;
		File remote = tmp.newFolder("remote"), music = new File(remote, "music"), local = tmp.newFolder("local");
		music.mkdirs();
		File tone = new File(local, "Local Tone.mp3");
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), tone.toPath());
		Files.write(new File(remote, "supersync.config").toPath(), Arrays.asList("MUSIC_DIR=" + music, "PORT=" + port,
				"APP_DIR=" + new File(remote, "app"), "PID_FILE=" + new File(remote, "app/supersync.pid")));
		Files.createSymbolicLink(new File(remote, "html").toPath(), new File("html").getAbsoluteFile().toPath());
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp", cp,
				"ss.headless.Headless").directory(remote).redirectErrorStream(true)
				.redirectOutput(new File(remote, "server.log")).start();
		String info = "";
		for (int i = 0; i < 120 && !info.contains("<Tracks>0</Tracks>"); i++, Thread.sleep(1000))
			info = get("http://localhost:" + port + "/web.cgi?getinfo=1");
		assertTrue("remote: " + info, info.contains("<Tracks>0</Tracks>"));

		System.setProperty("user.home", tmp.newFolder("home").getPath());
		for (String f : new String[] { "local.dat", "remote.dat" }) // libraries an earlier run left open
			new File(System.getenv("APPDATA"), "SuperSync/" + f).delete();
		UpdateManagerTest.start();
		final Display d = GUI.display;
		d.asyncExec(() -> d.timerExec(5000, () -> { // as a user, once the start-up is through
			try {
				SourceFactory.createLocalDirectorySource(0, local);
				DaapSite site = new DaapSite("http://127.0.0.1:" + port);
				site.setUserName("admin");
				site.setDecryptedPassword("admin");
				SourceFactory.createNetSource(site);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		// the user answers each dialog with its default button, puts the local track, then asks the server
		boolean put = false;
		for (int i = 0; i < 300 && !info.contains("<Tracks>1</Tracks>"); i++, Thread.sleep(500)) {
			d.asyncExec(() -> {
				for (Shell s : d.getShells())
					if (s != GUI.shell && s.isVisible() && s.getDefaultButton() != null
							&& !s.getDefaultButton().getText().contains("Cancel"))
						s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			});
			if (!put && Source.getRemote() != null && Source.getRemote().isOpen() && Source.getLocal() != null
					&& Source.getLocal().getCount() == 1) {
				d.syncExec(() -> SuperSyncApp.instance.syncTracks(Arrays.asList(Source.getLocal().getAllTracks())));
				put = true;
			}
			if (put && Files.walk(music.toPath()).anyMatch(p -> p.toFile().length() == tone.length()))
				info = get("http://localhost:" + port + "/web.cgi?getinfo=1");
		}
		assertTrue("remote: " + info + " put " + put, info.contains("<Tracks>1</Tracks>"));
	}

	private static String get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception notYet) {
			return "";
		}
	}
}
