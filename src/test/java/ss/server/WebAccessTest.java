package ss.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.HeadlessTest;
import ss.supersync.Globals;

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
		new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120:r=25", "-f", "lavfi",
				"-i", "sine=d=1", new File(video, "short.avi").getPath()).inheritIO().start().waitFor();
		HeadlessTest.start(tmp, music, port, true, "VIDEO_DIR", video.getAbsolutePath());
		HeadlessTest.rescanUntil(port, 3);

		String artists = HeadlessTest.get(port, "/web.cgi?list=Artists&xml=1");
		assertTrue(artists, artists.contains("<name>Tester</name>"));
		String found = HeadlessTest.get(port, "/web.cgi?search=Tone&xml=1");
		Matcher m = Pattern.compile("<name>Test Tone</name>\\s*<id>(\\d+)</id>").matcher(found);
		assertTrue(found, m.find());
		assertArrayEquals(Files.readAllBytes(tone.toPath()), HeadlessTest.get(port, "/web.cgi?track=" + m.group(1)).getBytes("ISO-8859-1"));

		// "Transcode Audio for Web Playback" on: the video asked for as mp4 is ffmpeg's MPEG-TS stream (H.264, AAC);
		// it lasts a minute, so ffmpeg is still writing when the stream starts
		Globals.getInstance().enableTranscode = true;
		found = HeadlessTest.get(port, "/web.cgi?search=clip&xml=1");
		m = Pattern.compile("<name>clip</name>\\s*<id>(\\d+)</id>").matcher(found);
		assertTrue(found, m.find());
		byte[] ts = HeadlessTest.get(port, "/web.cgi?track=" + m.group(1) + "&typ=mp4").getBytes("ISO-8859-1");
		assertTrue("stream of " + ts.length + " bytes", ts.length > 0 && ts[0] == 0x47);

		// a short clip, converted within the second the server waits after starting ffmpeg: streamed on the first request too
		found = HeadlessTest.get(port, "/web.cgi?search=short&xml=1");
		m = Pattern.compile("<name>short</name>\\s*<id>(\\d+)</id>").matcher(found);
		assertTrue(found, m.find());
		ts = HeadlessTest.get(port, "/web.cgi?track=" + m.group(1) + "&typ=mp4").getBytes("ISO-8859-1");
		assertTrue("stream of " + ts.length + " bytes", ts.length > 0 && ts[0] == 0x47);
	}

}
