package org.quaroria.audio.generic;

import java.io.File;
import java.io.IOException;

import org.quaroria.RAFile;
import org.quaroria.audio.AudioFile;
import org.quaroria.audio.EncodingInfo;
import org.quaroria.audio.Tag;
import org.quaroria.audio.exceptions.CannotReadException;

/**
 * Base of the readers of one audio format: reads the encoding info and the tag of a file.
 */
public abstract class AudioFileReader {

	public AudioFile read(File f) throws CannotReadException {
		if (!f.canRead()) throw new CannotReadException("Can't read file \"" + f.getAbsolutePath() + "\"");
		RAFile raf = null;
		try {
			raf = new RAFile(f, "r");
			EncodingInfo info = getEncodingInfo(raf);
			raf.seek(0);
			Tag tag = getTag(raf);
			return new AudioFile(f, info, tag);
		} catch (IOException e) {
			throw new CannotReadException("\"" + f + "\" :" + e);
		} finally {
			RAFile.close(raf);
		}
	}

	protected abstract EncodingInfo getEncodingInfo(RAFile raf) throws CannotReadException, IOException;

	protected abstract Tag getTag(RAFile raf) throws CannotReadException, IOException;
}
