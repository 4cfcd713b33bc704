package ss.sources;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.headless.HeadlessTest;
import ss.server.DaapSite;
import ss.supersync.GuiStart;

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
		server = HeadlessTest.startProcess(remote, music, port);
		HeadlessTest.rescanUntil(port, 1);

		GuiStart.start(tmp.newFolder("home"));
		openLibraries(local, port);
		// the user gets the remote's track once the remote is open
		final int[] step = { 1 };
		for (int i = 0; i < 600 && step[0] < 3; i++) {
			Thread.sleep(500);
			if (step[0] == 1 && Source.getRemote() != null && Source.getRemote().isOpen() && Source.getRemote().getCount() == 1) {
				GUI.display.syncExec(() -> SuperSyncApp.instance.syncTracks(Arrays.asList(Source.getRemote().getAllTracks())));
				step[0] = 2;
			}
			File got = new File(local, "Remote Tone.mp3");
			if (step[0] == 2 && got.length() == new File(music, "Remote Tone.mp3").length())
				step[0] = 3;
		}
		assertTrue("local: " + Arrays.toString(local.list()) + " step " + step[0], step[0] == 3);
	}

	/** as a user: opens the folder as the local library and the headless server on the port as the remote */
	static void openLibraries(File local, int port) {
		GUI.display.asyncExec(() -> {
			try {
				SourceFactory.createLocalDirectorySource(0, local);
				DaapSite site = new DaapSite("http://127.0.0.1:" + port);
				site.setUserName("admin");
				site.setDecryptedPassword("admin");
				SourceFactory.createNetSource(site);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
}
