package ss.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.Headless;
import ss.supersync.Globals;
import ss.util.SimplePrefs;

/**
 * A browser on the headless server's web access (/web.cgi): the artist list, a search, a streamed
 * track, and a video transcoded by ffmpeg.
 */
public class WebAccessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int port = 5421;

	@Test
	public void listsSearchesAndStreams() throws Throwable {
		File music = tmp.newFolder("music"), video = tmp.newFolder("video"), tone = new File(music, "tone.mp3");
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), tone.toPath());
		new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=60:s=320x240:r=25", "-f", "lavfi",
				"-i", "sine=d=60", new File(video, "clip.avi").getPath()).inheritIO().start().waitFor();
		SimplePrefs config = new SimplePrefs();
		config.set("MUSIC_DIR", music.getAbsolutePath());
		config.set("VIDEO_DIR", video.getAbsolutePath());
		config.set("APP_DIR", tmp.newFolder("app").getAbsolutePath());
		config.set("PID_FILE", new File(tmp.getRoot(), "supersync.pid").getAbsolutePath());
		config.set("PORT", port);
		Headless.config = config;
		Thread server = new Thread(() -> Headless.main(new String[0]));
		server.setDaemon(true);
		server.start();
		String info = "";
		for (int i = 0; i < 120 && !info.contains("<Tracks>2</Tracks>"); i++) {
			Thread.sleep(500);
			try {
				if (i % 10 == 0)
					get("/admin?cmd=rescan&ajax=1");
				info = new String(get("/web.cgi?getinfo=1"), "UTF-8");
			} catch (Exception notYet) {
			}
		}
		assertTrue(info, info.contains("<Tracks>2</Tracks>"));

		String artists = new String(get("/web.cgi?list=Artists&xml=1"), "UTF-8");
		assertTrue(artists, artists.contains("<name>Tester</name>"));
		String found = new String(get("/web.cgi?search=Tone&xml=1"), "UTF-8");
		Matcher m = Pattern.compile("<name>Test Tone</name>\\s*<id>(\\d+)</id>").matcher(found);
		assertTrue(found, m.find());
		assertArrayEquals(Files.readAllBytes(tone.toPath()), get("/web.cgi?track=" + m.group(1)));

		// "Transcode Audio for Web Playback" on: the video asked for as mp4 is ffmpeg's MPEG-TS stream (H.264, AAC);
		// it lasts a minute, so ffmpeg is still writing when the stream starts
		Globals.getInstance().enableTranscode = true;
		found = new String(get("/web.cgi?search=clip&xml=1"), "UTF-8");
		m = Pattern.compile("<name>clip</name>\\s*<id>(\\d+)</id>").matcher(found);
		assertTrue(found, m.find());
		byte[] ts = get("/web.cgi?track=" + m.group(1) + "&typ=mp4");
		assertTrue("stream of " + ts.length + " bytes", ts.length > 0 && ts[0] == 0x47);
	}

	private static byte[] get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
