package ss.sources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.gui.SuperSyncApp;
import ss.supersync.GuiStart;
import ss.supersync.SuperSync;

/**
 * Two media folders opened as the local and the remote library: Get copies the remote track into the local
 * folder, Put the local one into the remote folder, both into the Music/artist/album layout, byte for byte.
 */
public class MediaFolderCopyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static File track(File dir, String title, String artist) throws Exception {
		File f = new File(dir, title + ".mp3");
		Files.copy(MediaFolderCopyTest.class.getResourceAsStream("/audio/tone.mp3"), f.toPath());
		AudioFile af = AudioFileIO.read(f);
		Tag tag = af.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, artist + " Album");
		af.commit();
		return f;
	}

	@Test
	public void getAndPutCopyIntoTheArtistAlbumLayout() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		File put = track(local, "Put Song", "Local Artist"), get = track(remote, "Got Song", "Remote Artist");
		GuiStart.enabledOnly = true;
		GuiStart.start(tmp.newFolder("home"));
		SuperSync.instance.getGlobals().setUseParentPath(false); // preference: copies are organized by artist and album
		GuiStart.onGui(() -> SourceFactory.createLocalDirectorySource(0, local));
		GuiStart.onGui(() -> SourceFactory.createLocalDirectorySource(1, remote));
		assertTrue(GuiStart.waitFor(() -> Source.getLocal() != null && Source.getLocal().getCount() == 1
				&& Source.getRemote() != null && Source.getRemote().getCount() == 1, 60));
		// Get (the remote track) and Put (the local one)
		GuiStart.onGui(() -> SuperSyncApp.instance.syncTracks(new ArrayList<>(Arrays.asList(Source.getRemote().getAllTracks()[0], Source.getLocal().getAllTracks()[0]))));
		File got = new File(local, "Music/Remote Artist/Remote Artist Album/Got Song.mp3"), sent = new File(remote, "Music/Local Artist/Local Artist Album/Put Song.mp3");
		GuiStart.waitFor(() -> got.length() == get.length() && sent.length() == put.length(), 60);
		assertArrayEquals(Files.readAllBytes(get.toPath()), Files.readAllBytes(got.toPath()));
		assertArrayEquals(Files.readAllBytes(put.toPath()), Files.readAllBytes(sent.toPath()));
	}
}
