package ss.playlists;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.HeadlessTest;

/**
 * An .m3u in the headless server's playlist folder, written by another player, that names its tracks
 * as file URLs (spaces as %20): the server reads it as a playlist with those tracks.
 */
public class M3UFileURLTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int port = 5423;

	@Test
	public void fileURLEntriesAreFound() throws Throwable {
		File music = new File(tmp.getRoot(), "music/Bo Diddle/Red Nights"), pl = tmp.newFolder("pl");
		music.mkdirs();
		File dusk = new File(music, "01 Dusk.mp3");
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), dusk.toPath());
		Files.write(new File(pl, "Night Drive.m3u").toPath(), ("#EXTM3U\n" + dusk.toURI() + "\n").getBytes("UTF-8"));
		HeadlessTest.start(tmp, new File(tmp.getRoot(), "music"), port, true, "PLAYLISTS_DIR", pl.getAbsolutePath());
		HeadlessTest.rescanUntil(port, 1);

		String tracks = "";
		int count = 0;
		for (int i = 0; i < 60 && count < 1; i++) {
			Thread.sleep(500);
			Matcher m = Pattern.compile("<name>Night Drive</name>\\s*<id>(\\d+)</id>").matcher(HeadlessTest.get(port, "/web.cgi?list=Playlists&xml=1"));
			if (m.find())
				count = (tracks = HeadlessTest.get(port, "/web.cgi?playlist=" + m.group(1) + "&xml=1")).split("<track>").length - 1;
		}
		assertEquals(tracks, 1, count);
	}

}
