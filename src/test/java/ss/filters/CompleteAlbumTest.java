package ss.filters;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collection;
import java.util.TreeSet;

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

	@Test
	public void albumCompletedByARescanIsNotIncomplete() throws Throwable {
		File music = tmp.newFolder("music");
		ProblemFiltersTest.track(music, "one", "Trio", "Rock", "1", "3");
		ProblemFiltersTest.track(music, "two", "Trio", "Rock", "2", "3");
		HeadlessTest.start(tmp, music, 5397, true);
		HeadlessTest.rescanUntil(5397, 2);
		ProblemFiltersTest.track(music, "three", "Trio", "Rock", "3", "3"); // the album's last track arrives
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
