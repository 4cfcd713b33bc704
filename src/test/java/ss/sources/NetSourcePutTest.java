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
import ss.supersync.GuiStart;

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
		server = HeadlessTest.startProcess(remote, music, port);
		String info = "";
		for (int i = 0; i < 120 && !info.contains("<Tracks>0</Tracks>"); i++, Thread.sleep(1000))
			info = HeadlessTest.get(port, "/web.cgi?getinfo=1");
		assertTrue("remote: " + info, info.contains("<Tracks>0</Tracks>"));

		GuiStart.start(tmp.newFolder("home"));
		NetSourceTest.openLibraries(local, port);
		// the user puts the local track, then asks the server
		boolean put = false;
		for (int i = 0; i < 300 && !info.contains("<Tracks>1</Tracks>"); i++, Thread.sleep(500)) {
			if (!put && Source.getRemote() != null && Source.getRemote().isOpen() && Source.getLocal() != null
					&& Source.getLocal().getCount() == 1) {
				GUI.display.syncExec(() -> SuperSyncApp.instance.syncTracks(Arrays.asList(Source.getLocal().getAllTracks())));
				put = true;
			}
			if (put && Files.walk(music.toPath()).anyMatch(p -> p.toFile().length() == tone.length()))
				info = HeadlessTest.get(port, "/web.cgi?getinfo=1");
		}
		assertTrue("remote: " + info + " put " + put, info.contains("<Tracks>1</Tracks>"));
	}

}
