package org.quaroria.audio;

import java.io.File;

/**
 * An audio file with its encoding info and its tag.
 */
public class AudioFile extends File {

	private final EncodingInfo info;

	private final Tag tag;

	public AudioFile(File f, EncodingInfo info, Tag tag) {
		super(f.getAbsolutePath());
		this.info = info;
		this.tag = tag;
	}
}
