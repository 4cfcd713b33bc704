package ss.filters;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.TreeSet;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.HeadlessTest;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackManager;

/**
 * An album whose last track arrives after a rescan leaves "Incomplete Albums" at the next rescan
 * of the headless server: all its tracks, not only the new one.
 */
public class CompleteAlbumTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void track(File music, String title, String num) throws Exception {
		File f = new File(music, title + ".mp3");
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), f.toPath());
		AudioFile af = AudioFileIO.read(f);
		Tag tag = af.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, "Tester");
		tag.setField(FieldKey.ALBUM, "Trio");
		tag.setField(FieldKey.GENRE, "Rock");
		tag.setField(FieldKey.TRACK, num);
		tag.setField(FieldKey.TRACK_TOTAL, "3");
		af.commit();
	}

	@Test
	public void albumCompletedByARescanIsNotIncomplete() throws Throwable {
		File music = tmp.newFolder("music");
		track(music, "one", "1");
		track(music, "two", "2");
		HeadlessTest.start(tmp, music, 5397, true);
		HeadlessTest.rescanUntil(5397, 2);
		track(music, "three", "3"); // the album's last track arrives
		HeadlessTest.rescanUntil(5397, 3);
		Thread.sleep(2000);
		Collection<Track> tracks = TrackManager.instance.getTracks(Source.getLocal().getSourceID());
		TreeSet<String> incomplete = new TreeSet<String>();
		for (Track t : tracks)
			if (new IncompleteAlbums().trackMatches(t))
				incomplete.add(t.getTitle());
		assertEquals("incomplete of " + tracks.size(), "[]", incomplete.toString());
	}
}
