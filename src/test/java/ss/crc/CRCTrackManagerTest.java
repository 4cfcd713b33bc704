package ss.crc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.jaudiotagger.ToTrack;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The checksum of a track is taken from its audio data: it finds the same track again after its tags
 * changed (duplicates), and tells tracks of other audio apart.
 */
public class CRCTrackManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final CRCTrackManager crc = new CRCTrackManager();

	private File copy(String name, String as) throws Exception {
		File f = new File(tmp.getRoot(), as);
		Files.copy(getClass().getResourceAsStream("/crc/" + name), f.toPath());
		return f;
	}

	private long checksum(File f) throws Exception {
		return crc.calcCRC(ToTrack.createTrack(1, f));
	}

	private void checkRetagged(String name) throws Exception {
		File f = copy(name, "a " + name);
		long before = checksum(f);
		long size = f.length();

		AudioFile af = AudioFileIO.read(f);
		Tag tag = af.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, "Another title, long enough to make the tag grow");
		tag.setField(FieldKey.COMMENT, new String(new char[1000]).replace('\0', 'c'));
		af.commit();
		assertNotEquals("the tag grew", size, f.length());
		assertEquals(name + " keeps its checksum after retagging", before, checksum(f));

		File other = copy(name, "b " + name);
		RandomAccessFile raf = new RandomAccessFile(other, "rw");
		raf.seek(other.length() - 200);
		int b = raf.read();
		raf.seek(other.length() - 200);
		raf.write(b ^ 0x55);
		raf.close();
		assertNotEquals(name + " with other audio gets another checksum", before, checksum(other));
	}

	@Test
	public void mp3ChecksumFollowsTheAudioNotTheTags() throws Exception {
		checkRetagged("tone.mp3");
	}

	@Test
	public void m4aChecksumFollowsTheAudioNotTheTags() throws Exception {
		checkRetagged("tone.m4a");
	}
}
