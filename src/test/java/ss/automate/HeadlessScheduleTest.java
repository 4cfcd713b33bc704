package ss.automate;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.HeadlessTest;

/**
 * The headless server with its default nightly rescan: when the schedule is due, the rescan adds the file
 * that came into the music folder, and the server goes on answering.
 */
public class HeadlessScheduleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dueNightlyRescanAddsNewFile() throws Throwable {
		File music = tmp.newFolder("music");
		int port = 5393;
		HeadlessTest.start(tmp, music, port, true);
		while (!HeadlessTest.get(port, "/web.cgi?getinfo=1").contains("<Tracks>0</Tracks>"))
			Thread.sleep(500);
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), new File(music, "tone.mp3").toPath());
		AutomateManager.instance.getOptions().nextTime = 1; // due
		String info = "";
		for (int i = 0; i < 60 && !info.contains("<Tracks>1</Tracks>"); i++) {
			Thread.sleep(1000);
			info = HeadlessTest.get(port, "/web.cgi?getinfo=1");
		}
		assertTrue("server: " + info, info.contains("<Tracks>1</Tracks>"));
	}
}
