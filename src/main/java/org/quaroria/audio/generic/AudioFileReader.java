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

	public abstract AudioFile read(File f) throws CannotReadException;

	protected abstract EncodingInfo getEncodingInfo(RAFile raf) throws CannotReadException, IOException;

	protected abstract Tag getTag(RAFile raf) throws CannotReadException, IOException;
}
