package ss.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.HeadlessTest;
import ss.sources.Source;

/**
 * The headless server's playlist folder: a playlist put to the server is written there as an .m3u
 * (paths relative to the folder), and the .m3u files there are read back as playlists with their tracks
 * when the server reads the folder again, as it does at its start and after a rescan.
 */
public class M3UPlaylistTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int port = 5422;

	@Test
	public void playlistWrittenByTheServerIsReadBack() throws Throwable {
		File music = new File(tmp.getRoot(), "music/Bo Diddle/Red Nights"), pl = tmp.newFolder("pl");
		music.mkdirs();
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), new File(music, "01 Dusk.mp3").toPath());
		Files.copy(getClass().getResourceAsStream("/audio/tone.m4a"), new File(music, "02 Dawn.m4a").toPath());
		HeadlessTest.start(tmp, new File(tmp.getRoot(), "music"), port, true, "PLAYLISTS_DIR", pl.getAbsolutePath());
		HeadlessTest.rescanUntil(port, 2);

		// the put of "Evening Mix": the server takes the uploaded playlist of two of its tracks
		Playlist put = new Playlist(0);
		put.setName("Evening Mix");
		put.setTracks(Arrays.asList(Source.getLocal().getAllTracks()));
		PlaylistManager.instance.takeUploadedPlaylist(put);
		String m3u = new String(Files.readAllBytes(new File(pl, "Evening Mix.m3u").toPath()), "UTF-8");
		assertTrue(m3u, m3u.contains("../music/Bo Diddle/Red Nights/01 Dusk.mp3"));

		// the server reads its playlist folder again (rescan; the start does the same)
		HeadlessTest.get(port, "/admin?cmd=rescan&ajax=1");
		String tracks = "";
		int count = 0;
		for (int i = 0; i < 60 && count < 2; i++) {
			Thread.sleep(500);
			Matcher m = Pattern.compile("<name>Evening Mix</name>\\s*<id>(\\d+)</id>").matcher(HeadlessTest.get(port, "/web.cgi?list=Playlists&xml=1"));
			if (m.find())
				count = (tracks = HeadlessTest.get(port, "/web.cgi?playlist=" + m.group(1) + "&xml=1")).split("<track>").length - 1;
		}
		assertEquals(tracks, 2, count);
	}

}
