package ss.headless;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A supersync.config line may end in a comment ("KEY=value  # why"): the server takes the value
 * without it.
 */
public class HeadlessConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void musicFolderWithACommentIsServed() throws Throwable {
		File music = tmp.newFolder("music");
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), new File(music, "a tone.mp3").toPath());
		int port = 5398;
		HeadlessTest.start(tmp, music, port, false, "MUSIC_DIR", music.getAbsolutePath() + "   # the NAS share");
		HeadlessTest.rescanUntil(port, 1);
	}
}
