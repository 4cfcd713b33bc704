package org.quaroria.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.quaroria.RAFile;
import org.quaroria.audio.mp3.util.Mp3InfoReader;
import org.quaroria.audio.mp4.util.Mp4InfoReader;

/**
 * Where the audio data of a file starts: the checksum of a track is taken from there.
 */
public class DataStartTest {

	private static RAFile open(String name) throws Exception {
		return new RAFile(new File(DataStartTest.class.getResource("/audio/" + name).toURI()), "r");
	}

	private static String read4(RAFile raf, long pos) throws Exception {
		byte[] b = new byte[4];
		raf.seek(pos);
		raf.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	@Test
	public void mp3DataStartsAfterTheID3v2Tag() throws Exception {
		RAFile raf = open("tone.mp3");
		try {
			assertTrue(read4(raf, 0).startsWith("ID3"));
			long start = new Mp3InfoReader().findDataStart(raf);
			assertTrue(start > 10);
			// the first MPEG audio frame: 11 bits of frame sync
			raf.seek(start);
			assertEquals(0xff, raf.read());
			assertEquals(0xe0, raf.read() & 0xe0);
		} finally {
			raf.close();
		}
	}

	@Test
	public void m4aDataStartsAtTheMdatPayload() throws Exception {
		RAFile raf = open("tone.m4a");
		try {
			long start = new Mp4InfoReader().findDataStart(raf);
			assertTrue(start > 8);
			assertEquals("mdat", read4(raf, start - 4));
		} finally {
			raf.close();
		}
	}
}
