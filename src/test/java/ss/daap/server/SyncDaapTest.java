package ss.daap.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.daap.FieldPair;
import ss.headless.HeadlessTest;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;

/**
 * Starts the headless core on a music folder of two tracks, then the DAAP server
 * the way the program does (ss.daap.server.Test.startDaap), and asks it over HTTP for the items,
 * also for a track added after the start.
 */
public class SyncDaapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static FieldPair get(String url) throws IOException {
		DataInputStream in = new DataInputStream(new URL("http://localhost:5367" + url).openStream());
		try {
			return new FieldPair(in);
		} finally {
			in.close();
		}
	}

	@Test
	public void servesTheTracksOfTheLocalLibrary() throws Throwable {
		File music = tmp.newFolder("music");
		HeadlessTest.start(tmp, music, 5392, false);
		// the local library: two tracks, imported from the music folder
		for (String name : new String[] { "tone.mp3", "tone.m4a" })
			Files.copy(getClass().getResourceAsStream("/audio/" + name), new File(music, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		final List<Track> announced = Collections.synchronizedList(new ArrayList<Track>());
		TrackManager.instance.addTrackListener(new TrackListener() {
			public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
				announced.addAll(Arrays.asList(added));
			}

			public void trackSyncChanged(Track t1, Track t2, boolean start) {
			}
		});
		Source.getLocalDirectorySource().importMusicDirectoryFiles();
		// the program joins the server to a loaded library: wait until the new tracks are announced
		for (int i = 0; i < 100 && announced.size() < 2; i++)
			Thread.sleep(100);
		List<String> titles = new ArrayList<String>();
		for (Track t : Source.getLocal().getAllTracks())
			titles.add(t.getTitle());
		Collections.sort(titles);
		assertEquals(2, titles.size());

		// the server binds once its add/delete queue has taken in the library's tracks
		ss.daap.server.Test.startDaap();
		for (int i = 0; i < 1200 && (ss.daap.server.Test.instance == null || !ss.daap.server.Test.instance.isRunning()); i++)
			Thread.sleep(100);
		assertTrue(ss.daap.server.Test.instance.getStatus1() + " " + ss.daap.server.Test.instance.getStatus2(), ss.daap.server.Test.instance.isRunning());

		int session = ((FieldPair) get("/login").getSubfields().get("mlid")).getInt();
		assertEquals(titles, itemNames(session));

		// a track added to the library after the start: listed once the add/delete queue's 60 s have passed,
		// though it waits for 100 tracks otherwise
		Files.copy(getClass().getResourceAsStream("/crc/tone.mp3"), new File(music, "later.mp3").toPath());
		Source.getLocalDirectorySource().importMusicDirectoryFiles();
		List<String> names = itemNames(session);
		for (int i = 0; i < 120 && !names.contains("Tone"); i++) {
			Thread.sleep(1000);
			names = itemNames(session);
		}
		assertTrue(names.toString(), names.contains("Tone"));
	}

	private static List<String> itemNames(int session) throws IOException {
		FieldPair items = get("/databases/1/items?session-id=" + session + "&meta=dmap.itemid,dmap.itemname");
		byte[] listing = ((FieldPair) items.getSubfields().get("mlcl")).value();
		List<String> names = new ArrayList<String>();
		for (int off = 0; off < listing.length;) {
			FieldPair item = new FieldPair(listing, off);
			names.add(((FieldPair) item.getSubfields().get("minm")).getString());
			off += item.totalLength();
		}
		Collections.sort(names);
		return names;
	}
}
