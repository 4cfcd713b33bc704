package ss.duplicates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.sources.MediaFolderCopyTest;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.supersync.GuiStart;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

/**
 * A media folder holding a second copy of a file: the copy is flagged as a file duplicate, Remove Duplicates
 * (as registered, "Keep In Trash") puts one in the trash, and Empty Trash deletes that one from disk.
 */
public class DuplicatesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void duplicateGoesToTrashAndEmptyTrashDeletesIt() throws Exception {
		File music = tmp.newFolder("music"), one = MediaFolderCopyTest.track(music, "Song", "Artist"), two = new File(music, "Song copy.mp3");
		Files.copy(one.toPath(), two.toPath());
		GuiStart.enabledOnly = true;
		GuiStart.start(tmp.newFolder("home"));
		GuiStart.onGui(() -> SourceFactory.createLocalDirectorySource(0, music));
		assertTrue("file duplicates", GuiStart.waitFor(() -> Source.getLocal() != null && Source.getLocal().getCount() == 2
				&& Arrays.stream(Source.getLocal().getAllTracks()).allMatch(t -> t.getFlag(TrackFlag.kFileDuplicate)), 60));
		GuiStart.onGui(() -> {
			RemoveDuplicatesAction.repairDuplicates(new ArrayList<>(Arrays.asList(Source.getLocal().getAllTracks())), false);
			return null;
		});
		assertEquals(1, TrackManager.instance.getTracksInTrash().length);
		File trashed = TrackManager.instance.getTracksInTrash()[0].getFile();
		TrackManager.instance.emptyTrash(null, "Empty Trash");
		assertTrue(GuiStart.waitFor(() -> !trashed.exists(), 10));
		assertTrue("the other copy stays", one.exists() != two.exists());
	}
}
