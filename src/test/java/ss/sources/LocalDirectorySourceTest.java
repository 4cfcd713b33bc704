package ss.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.widgets.Display;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.supersync.EventManager;
import ss.supersync.GuiStart;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

/**
 * The desktop program (behind a licence that answers demo) with a media folder as its local library and
 * another as its remote: the jobs of the library views and of copying between them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocalDirectorySourceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File local, remote;
	static Display d;

	static void copy(String res, File dir, String name) throws Exception {
		Files.copy(LocalDirectorySourceTest.class.getResourceAsStream(res), new File(dir, name).toPath());
	}

	@BeforeClass
	public static void openLibraries() throws Exception {
		local = tmp.newFolder("local");
		remote = tmp.newFolder("remote");
		copy("/audio/tone.mp3", local, "a.mp3");
		copy("/audio/tone.m4a", local, "b.m4a");
		copy("/crc/tone.mp3", local, "c.mp3");
		copy("/crc/tone.m4a", local, "d.m4a");
		copy("/ss/player/tone.mp3", remote, "r.mp3");
		copy("/crc/tone.mp3", remote, "big.mp3");
		try (RandomAccessFile big = new RandomAccessFile(new File(remote, "big.mp3"), "rw")) {
			big.setLength(60 << 20);
		}
		GuiStart.start(tmp.newFolder("home"));
		d = GUI.display;
		d.syncExec(() -> SourceFactory.createLocalDirectorySource(0, local));
	}

	static int rows() throws Exception {
		Thread.sleep(3000);
		final int[] n = { 0 };
		d.syncExec(() -> n[0] = SuperSyncApp.instance.trackTable.virtualCount());
		return n[0];
	}

	static Track track(Source s, String file) {
		for (Track t : s.getAllTracks())
			if (file.equals(t.getFile().getName()))
				return t;
		return null;
	}

	@Test
	public void a_openedFolderListsAllItsTracksWithTheirTags() throws Exception {
		assertEquals(4, rows());
		Track a = track(Source.getLocal(), "a.mp3");
		assertEquals("Test Tone|Tester|Tests", a.getTitle() + "|" + a.getArtist() + "|" + a.getAlbum());
	}

	@Test
	public void b_showTrackDuplicatesShowsTheTrackAndItsDuplicates() throws Exception {
		Track a = track(Source.getLocal(), "a.mp3");
		assertTrue(a.getSimilarTracks().length > 0);
		d.syncExec(() -> EventManager.instance.showPossibleMatches(a));
		assertEquals(1 + a.getSimilarTracks().length, rows());
	}

	@Test
	public void c_refreshLibraryReadsTheFolderAgain() throws Exception {
		copy("/ss/player/tone.m4a", local, "e.m4a");
		new File(local, "d.m4a").delete();
		d.syncExec(() -> EventManager.instance.handleMenuAction(149, null)); // Local > Refresh Library
		Source s = Source.getLocal();
		assertEquals(4, s.getCount());
		assertTrue(track(s, "e.m4a") != null && track(s, "d.m4a") == null);
	}

	@Test
	public void d_syncCountsAfterAGet() throws Exception {
		d.syncExec(() -> SourceFactory.createLocalDirectorySource(1, remote));
		Track r = track(Source.getRemote(), "r.mp3");
		d.syncExec(() -> SuperSyncApp.instance.syncTracks(Arrays.asList(r)));
		for (int i = 0; i < 40 && !r.isSynchronized(); i++)
			Thread.sleep(500);
		TrackManager tm = TrackManager.instance;
		for (int s = 0; s < 2; s++)
			assertEquals(tm.getSyncStats(s), 1, tm.getSyncCount(s));
	}

	@Test
	public void e_cancelSyncStopsTheRunningCopy() throws Exception {
		Track big = track(Source.getRemote(), "big.mp3");
		d.syncExec(() -> SuperSyncApp.instance.syncTracks(Arrays.asList(big)));
		for (int i = 0; i < 40 && SuperSyncApp.instance.downloadQueue.numWorkers() == 0; i++)
			Thread.sleep(100);
		SelectedTracks.setSelected(new ArrayList<Track>(Arrays.asList(big)));
		d.syncExec(() -> EventManager.instance.handleMenuAction(7, null)); // Action > Cancel Sync
		for (int i = 0; i < 40 && SuperSyncApp.instance.downloadQueue.numWorkers() > 0; i++)
			Thread.sleep(500);
		assertFalse(Files.walk(local.toPath()).anyMatch(f -> f.toFile().length() == 60 << 20));
		assertFalse(big.getFlag(TrackFlag.kCopyInProgress));
	}

	@Test
	public void f_analyzeAndRepairAddsNewFilesAndDropsMissingOnes() throws Exception {
		copy("/crc/tone.m4a", local, "f.m4a");
		new File(local, "e.m4a").delete();
		d.syncExec(() -> EventManager.instance.handleMenuAction(46, null)); // Local > Analyze and Repair
		Source s = Source.getLocal();
		assertTrue(track(s, "f.m4a") != null && track(s, "e.m4a") == null);
	}

	@Test
	public void g_refreshLibraryReadsTagsEditedSoonAfterTheLastScan() throws Exception {
		Track a = track(Source.getLocal(), "a.mp3");
		File f = a.getFile();
		AudioFile af = AudioFileIO.read(f);
		af.getTag().setField(FieldKey.TITLE, "Edited Tone");
		af.commit();
		f.setLastModified(a.getFileDateModified() + 60 * 1000); // edited a minute after the library last read it
		d.syncExec(() -> EventManager.instance.handleMenuAction(149, null)); // Local > Refresh Library
		for (int i = 0; i < 40 && !"Edited Tone".equals(a.getTitle()); i++)
			Thread.sleep(500);
		assertEquals("Edited Tone", a.getTitle());
	}
}
