package org.priverel.ipod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.priverel.elems.Database;
import org.priverel.elems.Playlist;
import org.priverel.elems.TrackItem;

/**
 * IPod writes the iTunesDB of a folder laid out like a mounted iPod and reads it back.
 * The database (src/test/resources/ipod/iTunesDB) is made by make_itunesdb.py beside it.
 */
public class IPodDatabaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAndReadsBackTracksAndPlaylists() throws Exception {
		File root = tmp.getRoot();
		File dir = new File(root, "iPod_Control/iTunes");
		dir.mkdirs();
		File dbFile = new File(dir, "iTunesDB");
		byte[] original = Files.readAllBytes(new File(getClass().getResource("/ipod/iTunesDB").toURI()).toPath());
		Files.write(dbFile.toPath(), original);

		IPod ipod = new IPod(root.getAbsolutePath());
		Database db = ipod.getDatabase();
		List<TrackItem> tracks = db.findElementsByClass(TrackItem.class);
		List<Playlist> playlists = db.findElementsByClass(Playlist.class);
		assertEquals(3, tracks.size());
		assertEquals(3, playlists.size());
		assertEquals("First Song", tracks.get(0).getTitle());
		assertEquals("My Mix", playlists.get(1).getName());
		tracks.get(0).setPlayCounter(7);
		ipod.saveDatabase(dbFile);

		IPod again = new IPod(root.getAbsolutePath());
		Database db2 = again.getDatabase();
		List<TrackItem> tracks2 = db2.findElementsByClass(TrackItem.class);
		List<Playlist> playlists2 = db2.findElementsByClass(Playlist.class);
		assertEquals(tracks.size(), tracks2.size());
		for (int i = 0; i < tracks.size(); i++) {
			TrackItem a = tracks.get(i);
			TrackItem b = tracks2.get(i);
			assertEquals(a.getID(), b.getID());
			assertEquals(a.getTitle(), b.getTitle());
			assertEquals(a.getArtist(), b.getArtist());
			assertEquals(a.getAlbum(), b.getAlbum());
			assertEquals(a.getDurationMillis(), b.getDurationMillis());
			assertEquals(ipod.getTrackPath(a), again.getTrackPath(b));
		}
		assertEquals(7, tracks2.get(0).getPlayCounter());
		assertEquals("/iPod_Control/Music/F00/AAAA.mp3", again.getTrackPath(tracks2.get(0)));
		assertEquals(playlists.size(), playlists2.size());
		for (int i = 0; i < playlists.size(); i++) {
			assertEquals(playlists.get(i).getName(), playlists2.get(i).getName());
			assertEquals(playlists.get(i).getID(), playlists2.get(i).getID());
			assertEquals(playlists.get(i).getPlaylistTrackIDList(), playlists2.get(i).getPlaylistTrackIDList());
		}
		assertEquals("[103, 101]", playlists2.get(1).getPlaylistTrackIDList().toString());

		// with the play count set back, the database is written as it was read, byte for byte
		tracks2.get(0).setPlayCounter(101);
		again.saveDatabase(dbFile);
		assertArrayEquals(original, Files.readAllBytes(dbFile.toPath()));
	}
}
