package ss.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.sources.Source;
import ss.supersync.EventManager;
import ss.supersync.GuiStart;
import ss.tracks.Track;
import ss.tracks.TrackFlag;

/**
 * An "iTunes Music Library.xml" (written as iTunes writes it) opened in the desktop program as the remote
 * library: its tracks, playlists and smart playlists.
 */
public class ITunesXMLTest {

	static TemporaryFolder tmp = new TemporaryFolder();
	static final String SI = "AQEAAwAAAAIAAAAZAAAAAAAAAAcAAAABAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
	static final String SC = "U0xzdAABAAEAAAABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

	static String track(int id, String name, File f, String extra) {
		return "\t\t<key>" + id + "</key>\n\t\t<dict>\n\t\t\t<key>Track ID</key><integer>" + id + "</integer>\n\t\t\t<key>Name</key><string>"
				+ name + "</string>\n\t\t\t<key>Artist</key><string>Tester</string>\n" + extra + "\t\t\t<key>Persistent ID</key><string>00000000000000A"
				+ id + "</string>\n\t\t\t<key>Location</key><string>file://localhost" + f.getPath() + "</string>\n\t\t</dict>\n";
	}

	static String playlist(int id, String name, String extra) {
		return "\t\t<dict>\n\t\t\t<key>Name</key><string>" + name + "</string>\n\t\t\t<key>Playlist ID</key><integer>" + id
				+ "</integer>\n\t\t\t<key>Playlist Persistent ID</key><string>00000000000000B" + id + "</string>\n" + extra + "\t\t</dict>\n";
	}

	@BeforeClass
	public static void openLibrary() throws Exception {
		tmp.create();
		File music = tmp.newFolder("Music"), here = new File(music, "here.mp3");
		Files.copy(ITunesXMLTest.class.getResourceAsStream("/audio/tone.mp3"), here.toPath());
		File xml = new File(tmp.getRoot(), "iTunes Music Library.xml");
		Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n<dict>\n\t<key>Major Version</key><integer>1</integer>\n"
				+ "\t<key>Library Persistent ID</key><string>0123456789ABCDEF</string>\n"
				+ "\t<key>Music Folder</key><string>file://localhost" + music.getPath() + "/</string>\n\t<key>Tracks</key>\n\t<dict>\n"
				+ track(1, "Here", here, "\t\t\t<key>Play Count</key><integer>5</integer>\n\t\t\t<key>Rating</key><integer>80</integer>\n")
				+ track(2, "Gone", new File(music, "gone.mp3"), "")
				+ "\t</dict>\n\t<key>Playlists</key>\n\t<array>\n"
				+ playlist(10, "Mix", "\t\t\t<key>Playlist Items</key>\n\t\t\t<array>\n\t\t\t\t<dict>\n\t\t\t\t\t<key>Track ID</key><integer>2</integer>\n"
						+ "\t\t\t\t</dict>\n\t\t\t\t<dict>\n\t\t\t\t\t<key>Track ID</key><integer>1</integer>\n\t\t\t\t</dict>\n\t\t\t</array>\n")
				+ playlist(11, "Favourites", "\t\t\t<key>Smart Info</key>\n\t\t\t<data>\n\t\t\t" + SI + "\n\t\t\t</data>\n"
						+ "\t\t\t<key>Smart Criteria</key>\n\t\t\t<data>\n\t\t\t" + SC + "\n\t\t\t</data>\n")
				+ "\t</array>\n</dict>\n</plist>\n").getBytes("UTF-8"));
		GuiStart.enabledOnly = true;
		GuiStart.start(tmp.newFolder("home"));
		// Remote > iTunes XML: the program reads the file the user picked
		GuiStart.onGui(() -> EventManager.instance.newITunesXMLSourceWithProgress(xml, 1, true));
		assertTrue("remote opened", GuiStart.waitFor(() -> Source.getRemote() != null && Source.getRemote().getCount() == 2, 60));
	}

	@AfterClass
	public static void cleanUp() {
		tmp.delete();
	}

	static Playlist find(String name) {
		for (Playlist p : PlaylistManager.instance.getPlaylists(1))
			if (p.getName().equals(name))
				return p;
		return null;
	}

	@Test
	public void tracksPlaylistsAndMissingFiles() throws Exception {
		TreeSet<String> got = new TreeSet<String>();
		for (Track t : Source.getRemote().getAllTracks())
			got.add(t.getTitle() + " played " + t.getPlayCount() + " rated " + t.getRating() + (t.getFlag(TrackFlag.kNotFound) ? " not found" : ""));
		assertEquals("[Gone played 0 rated 0 not found, Here played 5 rated 80]", got.toString());
		assertTrue(GuiStart.waitFor(() -> find("Mix") != null, 10));
		String mix = "";
		for (Track t : find("Mix").getTracks())
			mix += t.getTitle() + ";";
		assertEquals("Gone;Here;", mix);
	}

	@Test
	public void exportSmartPlaylists() throws Exception {
		assertTrue(GuiStart.waitFor(() -> find("Favourites") != null, 10));
		ArrayList<Playlist> smart = new ArrayList<Playlist>();
		smart.add(find("Favourites"));
		// what File > Export Smart Playlists writes to its file (demo: the menu says it is for registered users)
		String out = PlaylistManager.toSmartToXML(smart);
		assertTrue(out, out.contains("<key>Smart Info</key><data>" + SI + "</data>"));
		assertTrue(out, out.contains("<key>Smart Criteria</key><data>" + SC + "</data>"));
	}
}
