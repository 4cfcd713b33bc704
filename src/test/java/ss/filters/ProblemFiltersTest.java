package ss.filters;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.TreeSet;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.Headless;
import ss.server.credentials.UserList;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.util.SimplePrefs;

/**
 * The problem views over the tracks a started headless server found in its music folder: the flags the
 * library sets from the tags (missing tags, incomplete albums) and the track numbers.
 */
public class ProblemFiltersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File track(File music, String title, String album, String genre, String num, String count) throws Exception {
		File f = new File(music, title + ".mp3");
		Files.copy(ProblemFiltersTest.class.getResourceAsStream("/audio/tone.mp3"), f.toPath());
		AudioFile af = AudioFileIO.read(f);
		Tag tag = af.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, "Tester");
		tag.setField(FieldKey.ALBUM, album);
		tag.deleteField(FieldKey.GENRE);
		tag.deleteField(FieldKey.TRACK);
		tag.deleteField(FieldKey.TRACK_TOTAL);
		if (genre != null)
			tag.setField(FieldKey.GENRE, genre);
		if (num != null)
			tag.setField(FieldKey.TRACK, num);
		if (count != null)
			tag.setField(FieldKey.TRACK_TOTAL, count);
		af.commit();
		return f;
	}

	private static String matches(TrackFilter filter, Collection<Track> tracks) {
		TreeSet<String> out = new TreeSet<String>();
		for (Track t : tracks)
			if (filter.trackMatches(t))
				out.add(t.getTitle());
		return out.toString();
	}

	@Test
	public void problemFiltersFollowTheTags() throws Throwable {
		File music = tmp.newFolder("music");
		track(music, "complete", "Single", "Rock", "1", "1");
		track(music, "half", "Pair", "Rock", "1", "2");
		track(music, "bare", "Loose", null, null, null);
		SimplePrefs config = new SimplePrefs();
		config.set("MUSIC_DIR", music.getAbsolutePath());
		config.set("APP_DIR", tmp.newFolder("app").getAbsolutePath());
		config.set("PID_FILE", new File(tmp.getRoot(), "supersync.pid").getAbsolutePath());
		config.set("PORT", 5394);
		Headless.config = config;
		Thread server = new Thread(() -> Headless.main(new String[0]));
		server.setDaemon(true);
		server.start();
		for (int i = 0; i < 120 && UserList.instance.getFirstAdmin() == null; i++)
			Thread.sleep(250);
		// the admin page's "Rescan Now"
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:5394/admin?cmd=rescan&ajax=1").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
		assertEquals(200, c.getResponseCode());

		String want = "[bare] [bare] [half] of 3";
		String got = "";
		for (int i = 0; i < 120 && !got.equals(want); i++) {
			Thread.sleep(250);
			Collection<Track> tracks = TrackManager.instance.getTracks(Source.getLocal().getSourceID());
			got = matches(new FilterMissingTags(), tracks) + " " + matches(new FilterNoTrackNum(), tracks) + " "
					+ matches(new IncompleteAlbums(), tracks) + " of " + tracks.size();
		}
		// missing tags, no track number, incomplete albums
		assertEquals(want, got);
	}
}
