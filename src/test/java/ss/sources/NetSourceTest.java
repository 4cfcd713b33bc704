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
import ss.license.LicenseManager;
import ss.server.DaapSite;
import ss.supersync.SyncLoader;
import ss.supersync.SyncLoaderTest;

/**
 * The desktop program (behind a licence that answers demo) opens a headless SuperSync, started as a
 * process of its own, as its remote library and gets the remote's one track through its download queue.
 */
public class NetSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process server;

	@After
	public void stopServer() throws Exception {
		if (server != null)
			server.destroyForcibly().waitFor();
	}

	@Test
	public void getCopiesTheRemoteTrackIntoTheLocalFolder() throws Exception {
		int port = 5394;
		File remote = tmp.newFolder("remote"), music = new File(remote, "music"), local = tmp.newFolder("local");
		music.mkdirs();
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), new File(music, "Remote Tone.mp3").toPath());
		Files.write(new File(remote, "supersync.config").toPath(), Arrays.asList("MUSIC_DIR=" + music, "PORT=" + port,
				"APP_DIR=" + new File(remote, "app"), "PID_FILE=" + new File(remote, "app/supersync.pid")));
		Files.createSymbolicLink(new File(remote, "html").toPath(), new File("html").getAbsoluteFile().toPath());
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp", cp,
				"ss.headless.Headless").directory(remote).redirectErrorStream(true)
				.redirectOutput(new File(remote, "server.log")).start();
		String info = "";
		for (int i = 0; i < 120 && !info.contains("<Tracks>1</Tracks>"); i++) {
			Thread.sleep(1000);
			try {
				if (i % 5 == 0)
					get("http://localhost:" + port + "/admin?cmd=rescan&ajax=1");
				info = get("http://localhost:" + port + "/web.cgi?getinfo=1");
			} catch (Exception notYet) {
			}
		}
		assertTrue("remote: " + info, info.contains("<Tracks>1</Tracks>"));

		System.setProperty("user.home", tmp.newFolder("home").getPath());
		for (String f : new String[] { "local.dat", "remote.dat" }) // libraries an earlier run left open
			new File(System.getenv("APPDATA"), "SuperSync/" + f).delete();
		LicenseManager.im = SyncLoaderTest.DemoLicense.class;
		Thread gui = new Thread(() -> SyncLoader.main(new String[0]), "SyncLoader");
		gui.setDaemon(true);
		gui.start();
		// the user: answers each dialog with its default button, opens the local folder and the remote
		final int[] step = { 0 };
		for (int i = 0; i < 600 && step[0] < 3; i++) {
			Thread.sleep(500);
			final Display d = GUI.display;
			if (d == null || d.isDisposed())
				continue;
			d.asyncExec(() -> { // a button may open the next dialog and wait for it
				for (Shell s : d.getShells())
					if (s != GUI.shell && !s.isDisposed() && s.isVisible() && s.getDefaultButton() != null
							&& !s.getDefaultButton().isDisposed() && !s.getDefaultButton().getText().contains("Cancel"))
						s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			});
			if (step[0] == 0 && GUI.shell != null && SuperSyncApp.instance != null) {
				d.syncExec(() -> step[0] = GUI.shell.isVisible() ? 1 : 0);
				if (step[0] == 1)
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
			}
			if (step[0] == 1 && Source.getRemote() != null && Source.getRemote().isOpen() && Source.getRemote().getCount() == 1) {
				d.syncExec(() -> SuperSyncApp.instance.syncTracks(Arrays.asList(Source.getRemote().getAllTracks())));
				step[0] = 2;
			}
			File got = new File(local, "Remote Tone.mp3");
			if (step[0] == 2 && got.length() == new File(music, "Remote Tone.mp3").length())
				step[0] = 3;
		}
		assertTrue("local: " + Arrays.toString(local.list()) + " step " + step[0], step[0] == 3);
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
