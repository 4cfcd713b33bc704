package ss.filters;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.gui.SuperSyncApp;
import ss.sources.MediaFolderCopyTest;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.supersync.GuiStart;
import ss.supersync.TTableID;
import ss.tracks.Track;

/**
 * The track view of the desktop program over a media folder: Find (the search dialog's title field), a
 * click on an artist in the artist table, and a search that matches nothing.
 */
public class SearchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String shown(String want) throws InterruptedException {
		GuiStart.waitFor(() -> titles().equals(want), 10);
		return titles();
	}

	private static String titles() {
		TreeSet<String> out = new TreeSet<String>();
		for (Track t : TrackFilterManager.getInstance().getFilteredTracks())
			out.add(t.getTitle());
		return out.toString();
	}

	@Test
	public void searchAndArtistFilter() throws Exception {
		File music = tmp.newFolder("music");
		MediaFolderCopyTest.track(music, "Alpha", "Artist One");
		MediaFolderCopyTest.track(music, "Beta", "Artist One");
		MediaFolderCopyTest.track(music, "Gamma", "Artist Two");
		GuiStart.enabledOnly = true;
		GuiStart.start(tmp.newFolder("home"));
		GuiStart.onGui(() -> SourceFactory.createLocalDirectorySource(0, music));
		GuiStart.waitFor(() -> Source.getLocal() != null && Source.getLocal().getCount() == 3, 60);
		TrackFilterManager tfm = TrackFilterManager.getInstance();
		SearchFilter s = tfm.searchFilter;
		GuiStart.onGui(() -> { // Find..., title "alp", OK
			s.clear();
			s.setTitle("alp");
			s.prepare();
			SuperSyncApp.instance.search();
			return null;
		});
		assertEquals("[Alpha]", shown("[Alpha]"));
		GuiStart.onGui(() -> { // a click on "Artist One" in the artist table
			ArrayList<TrackFilter> artist = new ArrayList<TrackFilter>();
			for (Track t : Source.getLocal().getAllTracks())
				if (t.getTitle().equals("Beta"))
					artist.add(t.artistItem);
			tfm.tableClicked(TTableID.kArtistTable, artist);
			return null;
		});
		assertEquals("[Alpha, Beta]", shown("[Alpha, Beta]"));
		GuiStart.onGui(() -> {
			s.clear();
			s.setTitle("nothing like it");
			s.prepare();
			SuperSyncApp.instance.search();
			return null;
		});
		assertEquals("[]", shown("[]"));
	}
}
